/*
 * Empty abstract layer between ProgressTask and the upload tasks.
 */
package app.strava;

import lib.sublimis.utils.ProgressTask;

public abstract class UploadTaskBase extends ProgressTask {
}
