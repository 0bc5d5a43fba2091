// Stand-in for the Baidu OCR SDK's general-recognition result: the recognised lines, top to bottom.
package com.baidu.ocr.sdk.model;

import java.util.Collections;
import java.util.List;

public class GeneralResult {
    private final List<WordSimple> wordList;

    public GeneralResult(List<WordSimple> wordList) {
        this.wordList = Collections.unmodifiableList(wordList);
    }

    public List<WordSimple> getWordList() {
        return wordList;
    }
}
