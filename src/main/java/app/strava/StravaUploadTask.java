/*
 * Uploads the track as a GPX file through Retrofit to the Strava uploads endpoint. The work runs
 * in a background runnable. It extracts GPX entries from the stored file set, optionally renames
 * power tags in a temporary copy, and posts a multipart form. It then deletes the temporary files
 * and turns the response into toasts and listener calls. When the response has no activity id yet,
 * it polls the upload by id. A second runnable dismisses progress and reports success unless
 * failed was set.
 */
package app.strava;

import android.content.Context;

import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.ui.BaseDialog;

import app.collect.CollectionUtils;
import app.log.DebugLog;
import app.tracking.TrackingManager;
import app.util.AppUtils;
import app.util.AsyncTasks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

import lib.com.strava.api.ApiClient;
import lib.com.strava.api.model.Upload;
import lib.sublimis.utils.FileUtils;
import lib.sublimis.utils.MyUtils;

import retrofit2.Call;
import retrofit2.Response;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class StravaUploadTask extends UploadTask {

    /**
     * Written by the work runnable and read by the completion runnable, which is why it is
     * volatile. It is reset at the start of each upload.
     */
    private volatile boolean failed = false;


    /**
     * Endpoint paths are relative to the base URL that ApiClient configures. Every form field
     * except the file is sent as a string part.
     */
    public interface StravaApi {
        @Multipart
        @POST("uploads")
        Call<Upload> upload(
                @Part MultipartBody.Part file,
                @Part("name") String name,
                @Part("description") String description,
                @Part("trainer") String trainer,
                @Part("commute") String commute,
                @Part("data_type") String data_type,
                @Part("external_id") String external_id,
                @Part("activity_type") String activity_type
        );

        @GET("uploads/{uploadId}")
        Call<Upload> getUploadById(
                @Path("uploadId") Long uploadId
        );
    }


    @Override
    protected void startUpload(int nPhotos) {

        failed = false;

        // The second runnable is the completion step given to AsyncTasks.createRunnableTask. The
        // no-GPX branch below never sets failed, so that case also ends with onSuccess.
        AsyncTasks.createRunnableTask(null, new Runnable() {
            @Override
            public void run() {

                final BaseDialog dialogO = params.ui;
                final Context ctxtO = (dialogO != null) ? dialogO.getContext2() : null;

                // The task itself is passed along as the progress reporter. Only the first
                // extracted file is uploaded, but every extracted file is deleted afterwards.
                final ArrayList<File> files = AppUtils.extractZipEntries(params.files, ".gpx", TrackingManager.getDataDir(ctxtO), StravaUploadTask.this);
                if (files != null && files.size() > 0) {
                    final ApiClient stravaClient = new ApiClient("strava_oauth");

                    stravaClient.setAccessToken(params.accessToken);

                    final StravaApi api = stravaClient.createService(StravaApi.class);

                    Response<Upload> response = null;

                    try {
                        File file = CollectionUtils.firstOfList(files);
                        // When shouldUpload is true, the GPX is copied with the power element tags
                        // renamed, and the copy is what gets sent.
                        if (shouldUpload()) {
                            // Upload a copy with the power tags renamed
                            final File fileTmp = new File(file.getPath() + "_tmp.gpx");
                            FileUtils.copyWithReplacements(file, fileTmp, Arrays.asList(
                                    new CharSequence[]{"<gpxpx:PowerInWatts>", "<power>"},
                                    new CharSequence[]{"</gpxpx:PowerInWatts>", "</power>"}
                            ));
                            file = fileTmp;
                        }
                        // Fields sent: trainer "0", commute as 0 or 1 via MyUtils.toInt, data_type
                        // "gpx", and external_id set to the sent file's name (the _tmp name when a
                        // copy was made). execute() blocks, which this background runnable allows.
                        response = api.upload(MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("multipart/form-data"), file)),
                                MyUtils.nonNull(params.title), MyUtils.nonNull(params.description), "0", Integer.toString(MyUtils.toInt(params.commute)), "gpx", file.getName(), StravaAuth.getStravaActivityType(params.sessionId))
                                    .execute();
                    } catch (Exception e) {
                        DebugLog.logThrowable(e);
                    } finally {
                        // Runs even after an exception. It deletes the extracted files and the
                        // temp path whether or not a copy was made. Deleting a file that doesn't
                        // exist just returns false.
                        for (final File f : files) {
                            f.delete();
                        }
                        new File(CollectionUtils.firstOfList(files).getPath() + "_tmp.gpx").delete();
                    }

                    // Failure cases: a body with a non-empty error string shows both the generic
                    // toast and the server's text. A null response or body, for example after an
                    // exception, shows only the toast.
                    if (response != null && response.body() != null) {
                        if (MyUtils.isNotEmpty(response.body().getError())) {
                            final String errorString = response.body().getError();

                            showError(R.string.toastSharingPermissionsError);

                            showErrorMessage(errorString);

                            failed = true;
                        } else {
                            showToast(R.string.toastSharingSuccess);

                            final Long activity_id = response.body().getActivityId();

                            if (activity_id != null) {
                                if (params.listener != null) {
                                    params.listener.onUploaded(params, activity_id.toString());
                                }
                            } else {
                                final Long uploadId = response.body().getId();

                                // Polls the upload status. The first check runs 4 s later, and the
                                // runnable reposts itself every 4 s while activityId stays null.
                                // retriesLeft belongs to this single instance, so reposting this
                                // shares the countdown: 10, 9 … 1 allow 10 reposts, at most 11
                                // requests. A fetch exception counts as a miss. When retries run
                                // out, polling stops without a message because success was already
                                // shown.
                                TrackingManager.postDelayedUrban(new Runnable() {
                                    private volatile int retriesLeft = 10;
                                    @Override
                                    public void run() {
                                        Long activityId = null;
                                        Call<Upload> call = null;
                                        try {
                                            call = api.getUploadById(uploadId);
                                        } catch (Exception e) {
                                            DebugLog.logThrowable(e);
                                        }
                                        if (call != null) {
                                            try {
                                                activityId = call.execute().body().getActivityId();
                                            } catch (Exception e) {
                                                DebugLog.logThrowable(e);
                                            }
                                        }
                                        try {
                                            if (activityId != null) {
                                                if (params.listener != null) {
                                                    params.listener.onUploaded(params, activityId.toString());
                                                }
                                            } else if (retriesLeft-- > 0) {
                                                //  Resubmit
                                                TrackingManager.postDelayedUrban(this, 4000);
                                            }
                                        } catch (Exception e) {
                                            DebugLog.logThrowable(e);
                                        }
                                    }
                                }, 4000);
                            }
                        }
                    } else {
                        showError(R.string.toastSharingPermissionsError);

                        failed = true;
                    }
                } else {
                    showError(R.string.toastSharingNoGpxError);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                hideProgress();

                if (!failed) {
                    if (params.listener != null) {
                        params.listener.onSuccess();
                    }
                }
            }
        });
    }
}
