/*
 * Abstract base that adds nothing to UploadListener. UploadParams.listener holds this type.
 */
package app.strava;

public abstract class UploadListenerAdapter implements UploadListener {
}
