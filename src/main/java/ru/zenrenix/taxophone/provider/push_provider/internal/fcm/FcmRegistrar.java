/*
 * Creates one FcmTokenUploader up front and forwards each uploadToken call to its upload method.
 */
package ru.zenrenix.taxophone.provider.push_provider.internal.fcm;

public class FcmRegistrar {

    private FcmTokenUploader uploader;

    public FcmRegistrar() {
        uploader = new FcmTokenUploader();
    }

    public void uploadToken() {
        uploader.upload();
    }
}
