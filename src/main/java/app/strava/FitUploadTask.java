/*
 * Builds a Google Fit session from the loaded track segments and inserts it through the Fit
 * Sessions client. startUpload runs after the base task has filled segments and params in the
 * background. It walks every fix once, sends each available value into one of five raw data set
 * builders, and keeps the earliest and latest timestamps as the session bounds. It then attaches
 * three aggregate points for distance, calories and move minutes. submitSession uses the last
 * signed-in account and reports the outcome through params.listener, the progress dialog and
 * toasts.
 */
package app.strava;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.dorvero.urbanbiker.App;
import com.dorvero.urbanbiker.R;
import com.dorvero.urbanbiker.storage.ChunkStore;
import com.dorvero.urbanbiker.ui.BaseDialog;

import app.collect.CollectionUtils;
import app.collect.UnitConverter;
import app.log.DebugLog;
import app.prefs.LocationFix;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

import lib.sublimis.utils.MyUtils;

import com.google.android.gms.fitness.Fitness;

public class FitUploadTask extends UploadTask {

    /**
     * Sends a built request using the last signed-in account. A null request does nothing, so the
     * dialog stays up. A missing account dismisses the dialog and shows a general error without
     * calling the listener. hideProgress runs in the success, cancel, failure and complete
     * callbacks. Repeated calls do no harm because hideProgress swallows any exception from
     * dismissing.
     */
    private void submitSession(final Context context, SessionInsertRequest fitnessRequest, final String sessionId) {
        if (fitnessRequest != null) {
            final GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
            if (account != null) {
                Fitness.getSessionsClient(context, account)
                        .insertSession(fitnessRequest)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {

                                // insertSession yields Void, so onUploaded receives the identifier
                                // taken from the local Session, not one returned by the service.
                                // It is called before onSuccess, so stored files are tagged before
                                // the dialog closes.
                                if (params.listener != null) {
                                    params.listener.onUploaded(params, sessionId);
                                }
                                hideProgress();
                                if (params.listener != null) {
                                    params.listener.onSuccess();
                                }
                                showToast(R.string.toastSharingSuccess);
                            }
                        }).addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        hideProgress();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Every failure reports to the listener first, then hides the dialog and
                        // shows the permissions error text, whatever the exception was.
                        if (params.listener != null) {
                            params.listener.onFailure();
                        }

                        hideProgress();

                        showError(R.string.toastSharingPermissionsError);
                    }
                }).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        hideProgress();
                    }
                });

            } else {
                hideProgress();

                showError(R.string.generalError);
            }
        }
    }


    @Override
    protected void startUpload(int nPhotos) {

        // The context comes from the dialog. With no dialog, ctxtO is null and is still passed on
        // to submitSession.
        final BaseDialog dialogO = params.ui;
        final Context ctxtO = (dialogO != null) ? dialogO.getContext2() : null;

        // Each raw DataSource is bound to the app context's package and one data type. There are
        // five builders: location samples, location-track points carrying only accuracy,
        // TYPE_SPEED points filled from pitch, cadence points filled from heading, and activity
        // segments.
        final DataSource locSource = new DataSource.Builder()
                .setAppPackageName(App.getAppContext())
                .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                .setType(DataSource.TYPE_RAW)
                .build();
        final DataSet.Builder locSetBuilder = DataSet.builder(locSource);
        final DataSource accSource = new DataSource.Builder()
                .setAppPackageName(App.getAppContext())
                .setDataType(DataType.TYPE_LOCATION_TRACK)
                .setType(DataSource.TYPE_RAW)
                .build();
        final DataSet.Builder accSetBuilder = DataSet.builder(accSource);
        final DataSource inclSource = new DataSource.Builder()
                .setAppPackageName(App.getAppContext())
                .setDataType(DataType.TYPE_SPEED)
                .setType(DataSource.TYPE_RAW)
                .build();
        final DataSet.Builder inclSetBuilder = DataSet.builder(inclSource);
        final DataSource directionSource = new DataSource.Builder()
                .setAppPackageName(App.getAppContext())
                .setDataType(DataType.TYPE_CYCLING_PEDALING_CADENCE)
                .setType(DataSource.TYPE_RAW)
                .build();
        final DataSet.Builder directionSetBuilder = DataSet.builder(directionSource);
        final DataSource activitySource = new DataSource.Builder()
                .setAppPackageName(App.getAppContext())
                .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                .setType(DataSource.TYPE_RAW)
                .build();
        final DataSet.Builder activitySetBuilder = DataSet.builder(activitySource);

        // Zero means unset. startTime comes from the first non-null fix in iteration order, and
        // endTime from the largest timestamp seen. Example: fixes at 1000, 5000 and 3000 give
        // start 1000 and end 5000.
        long startTime = 0;
        long endTime = 0;


        if (segments != null) {
            for (ChunkStore.Chunk<LocationFix> segment : segments) {
                if (segment != null) {
                    if (!segment.items.isEmpty()) {

                        // A segment needs at least two fixes to add an activity interval, bounded
                        // by its first and last items' timestamps. A single-fix segment only adds
                        // samples.
                        if (segment.items.size() > 1) {
                            final long start_time = CollectionUtils.firstOfList(segment.items).getTimestamp();
                            final long end_time = CollectionUtils.lastOfList(segment.items).getTimestamp();
                            activitySetBuilder.add(DataPoint.builder(activitySource)
                                    .setTimeInterval(start_time, end_time, TimeUnit.MILLISECONDS)
                                    .setActivityField(Field.FIELD_ACTIVITY, StravaAuth.getActivityName(params.sessionId))
                                    .build());
                        }

                        for (LocationFix sample : segment.items) {
                            if (sample != null) {
                                // A fix whose timestamp is zero or negative leaves startTime
                                // unset, so the next fix in order gets the chance to set it.
                                if (startTime <= 0) {
                                    startTime = sample.getTimestamp();
                                }
                                if (sample.hasPosition()) {
                                    // Each location point gets both a timestamp and a zero-length
                                    // interval at the same instant. Its accuracy field is fixed at
                                    // 1, while the fix's own accuracy goes into the separate
                                    // accuracy set. Doubles are narrowed to float.
                                    locSetBuilder.add(DataPoint.builder(locSource)
                                            .setTimestamp(sample.getTimestamp(), TimeUnit.MILLISECONDS)
                                            .setTimeInterval(sample.getTimestamp(), sample.getTimestamp(), TimeUnit.MILLISECONDS)
                                            .setField(Field.FIELD_LATITUDE, (float) sample.getLatitude())
                                            .setField(Field.FIELD_LONGITUDE, (float) sample.getLongitude())
                                            .setField(Field.FIELD_ACCURACY, (float) 1)
                                            .setField(Field.FIELD_ALTITUDE, (float) sample.getAltitude())
                                            .build());
                                }
                                if (sample.hasAccuracy()) {
                                    accSetBuilder.add(DataPoint.builder(accSource)
                                            .setTimestamp(sample.getTimestamp(), TimeUnit.MILLISECONDS)
                                            .setField(Field.FIELD_ACCURACY, (float) sample.getAccuracy())
                                            .build());
                                }
                                if (sample.hasPitch()) {
                                    inclSetBuilder.add(DataPoint.builder(inclSource)
                                            .setTimestamp(sample.getTimestamp(), TimeUnit.MILLISECONDS)
                                            .setField(Field.FIELD_SPEED, sample.getPitch().floatValue())
                                            .build());
                                }
                                if (sample.hasHeading()) {
                                    directionSetBuilder.add(DataPoint.builder(directionSource)
                                            .setTimestamp(sample.getTimestamp(), TimeUnit.MILLISECONDS)
                                            .setField(Field.FIELD_RPM, sample.getHeading().floatValue())
                                            .build());
                                }

                                // endTime keeps the maximum, so fixes that arrive out of order
                                // never shrink the session.
                                if (sample.getTimestamp() > endTime) {
                                    endTime = sample.getTimestamp();
                                }
                            }
                        }
                    }
                }
            }
        }

        // With no usable fixes, endTime falls back to the current time while startTime stays 0.
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }

        final DataSet locDataSet = locSetBuilder.build();

        // Title and description are made non-null, then shortened by MyUtils.truncate to limits of
        // 95 and 995.
        final String name = MyUtils.truncate(MyUtils.nonNull(params.title), 95, true);
        final String description = MyUtils.truncate(MyUtils.nonNull(params.description), 995, true);

        // Any exception while building the session, the points or the request is logged, the
        // dialog is dismissed and the permissions error is shown. The listener's onFailure is not
        // called on this path.
        try {
            final Session session = new Session.Builder()
                    .setName(name)
                    .setDescription(description)
                    .setActivity(StravaAuth.getActivityName(params.sessionId))
                    .setStartTime(startTime, TimeUnit.MILLISECONDS)
                    .setEndTime(endTime, TimeUnit.MILLISECONDS)
                    .build();

            // This identifier is generated by Session.Builder. It becomes the answer id passed to
            // the listener after the insert succeeds.
            final String sessionId = session.getIdentifier();

            // Three aggregate points span the whole session: distance from params.activity, energy
            // converted from joules to kilocalories, and duration converted from seconds to
            // minutes. The int cast drops any fractional minute. If params.activity is null, the
            // resulting NullPointerException lands in the catch below.
            final SessionInsertRequest.Builder fitnessRequestBuilder = new SessionInsertRequest.Builder()
                    .setSession(session)
                    .addAggregateDataPoint(DataPoint.builder(
                            new DataSource.Builder()
                                    .setAppPackageName(App.getAppContext())
                                    .setDataType(DataType.AGGREGATE_DISTANCE_DELTA)
                                    .setType(DataSource.TYPE_RAW)
                                    .build())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .setField(Field.FIELD_DISTANCE, (float) params.activity.getDistance())
                            .build())
                    .addAggregateDataPoint(DataPoint.builder(
                            new DataSource.Builder()
                                    .setAppPackageName(App.getAppContext())
                                    .setDataType(DataType.AGGREGATE_CALORIES_EXPENDED)
                                    .setType(DataSource.TYPE_RAW)
                                    .build())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .setField(Field.FIELD_CALORIES, (float) UnitConverter.joulesToKilocalories(params.activity.getEnergy()))
                            .build())
                    .addAggregateDataPoint(DataPoint.builder(
                            new DataSource.Builder()
                                    .setAppPackageName(App.getAppContext())
                                    .setDataType(DataType.AGGREGATE_MOVE_MINUTES)
                                    .setType(DataSource.TYPE_RAW)
                                    .build())
                            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                            .setField(Field.FIELD_DURATION, (int) UnitConverter.secondsToMinutes(params.activity.getDuration()))
                            .build());

            // Only non-empty data sets are attached. locDataSet was built above, and the other
            // four are built just before their checks.
            if (!locDataSet.isEmpty()) {
                fitnessRequestBuilder.addDataSet(locDataSet);
            }
            final DataSet accDataSet = accSetBuilder.build();
            if (!accDataSet.isEmpty()) {
                fitnessRequestBuilder.addDataSet(accDataSet);
            }
            final DataSet inclDataSet = inclSetBuilder.build();
            if (!inclDataSet.isEmpty()) {
                fitnessRequestBuilder.addDataSet(inclDataSet);
            }
            final DataSet directionDataSet = directionSetBuilder.build();
            if (!directionDataSet.isEmpty()) {
                fitnessRequestBuilder.addDataSet(directionDataSet);
            }
            final DataSet activityDataSet = activitySetBuilder.build();
            if (!activityDataSet.isEmpty()) {
                fitnessRequestBuilder.addDataSet(activityDataSet);
            }

            submitSession(ctxtO, fitnessRequestBuilder.build(), sessionId);

        } catch (Exception e) {
            DebugLog.logThrowable(e);

            hideProgress();

            showError(R.string.toastSharingPermissionsError);
        }

    }


}
