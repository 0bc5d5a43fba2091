// Stand-in for the Baidu OCR SDK's access token. The local recogniser needs no credential, so the
// token carries nothing but the time it was handed out.
package com.baidu.ocr.sdk.model;

public class AccessToken {
    private final long createTime = System.currentTimeMillis();

    public long getCreateTime() {
        return createTime;
    }
}
