/*
 * Callbacks an upload task uses to report the remote id and the final success or failure.
 */
package app.strava;

public interface UploadListener {

    public void onSuccess();
    public void onFailure();
    public void onUploaded(UploadParams params, String answerId);

}
