/*
 * Stand-in for the Baidu OCR SDK entry point (only the members the app calls). Recognition is done for
 * real, on this machine, by Tesseract through tess4j (Chinese + English models from the installed
 * tessdata: $TESSDATA_PREFIX, or the Debian/usual install paths), on a worker thread; every result or
 * error is delivered on the main looper, as the app expects.
 *
 * initAccessToken: there is no licence file and none is invented. The local recogniser needs no
 * credential, so there is nothing to check and nothing to fetch: it answers onResult with a plain
 * AccessToken (the app only logs either outcome), and recognition works whether or not it was called.
 */
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.WordSimple;

import net.sourceforge.tess4j.Tesseract;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class OCR {
    /** Error codes (as the service documents them): empty image, unreadable image, internal failure. */
    public static final int IMAGE_EMPTY = 216200;
    public static final int IMAGE_FORMAT_ERROR = 216201;
    public static final int INTERNAL_ERROR = 282000;

    private static final Pattern CJK_GAP = Pattern.compile(
            "(?<=[\\u3000-\\u303f\\u4e00-\\u9fff\\uff00-\\uffef])\\s+(?=[\\u3000-\\u303f\\u4e00-\\u9fff\\uff00-\\uffef])");
    private static OCR instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ocr-worker");
        t.setDaemon(true);
        return t;
    });

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        main.post(() -> listener.onResult(new AccessToken()));
    }

    public void recognizeGeneralBasic(GeneralBasicParams params, OnResultListener<GeneralResult> listener) {
        File image = params.getImageFile();
        boolean detectDirection = params.getDetectDirection();
        worker.execute(() -> {
            try {
                GeneralResult result = recognize(image, detectDirection);
                main.post(() -> listener.onResult(result));
            } catch (OCRError e) {
                main.post(() -> listener.onError(e));
            } catch (Throwable e) {
                OCRError error = new OCRError(INTERNAL_ERROR, "识别失败: " + e, e);
                main.post(() -> listener.onError(error));
            }
        });
    }

    private static GeneralResult recognize(File file, boolean detectDirection) throws Exception {
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new OCRError(IMAGE_EMPTY, "image is empty");
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new OCRError(IMAGE_FORMAT_ERROR, "image format error");
        }
        File data = tessdata();
        if (data == null) {
            throw new OCRError(INTERNAL_ERROR, "no tessdata with eng.traineddata found");
        }
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(data.getPath());
        tesseract.setLanguage(new File(data, "chi_sim.traineddata").isFile() ? "chi_sim+eng" : "eng");
        // 1 = automatic segmentation with orientation detection, 3 = automatic segmentation only.
        tesseract.setPageSegMode(detectDirection && new File(data, "osd.traineddata").isFile() ? 1 : 3);
        String text = tesseract.doOCR(image);
        List<WordSimple> lines = new ArrayList<>();
        for (String line : text.split("\\r?\\n")) {
            String clean = CJK_GAP.matcher(line.trim()).replaceAll("");
            if (!clean.isEmpty()) {
                lines.add(new WordSimple(clean));
            }
        }
        return new GeneralResult(lines);
    }

    private static File tessdata() {
        List<String> candidates = new ArrayList<>();
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null && !prefix.isEmpty()) {
            candidates.add(prefix);
            candidates.add(prefix + "/tessdata");
        }
        candidates.add("/usr/share/tesseract-ocr/5/tessdata");
        candidates.add("/usr/share/tesseract-ocr/4.00/tessdata");
        candidates.add("/usr/share/tessdata");
        candidates.add("/usr/local/share/tessdata");
        for (String path : candidates) {
            File dir = new File(path);
            if (new File(dir, "eng.traineddata").isFile()) {
                return dir;
            }
        }
        return null;
    }
}
