/*
 * Builds the About screen by filling its text views with version text, license status and HTML
 * sections, then turning each link in those sections into an in-app click handler. replaceLinkSpan
 * matches each "#xx" anchor to a static on...Click helper, which calls a private open... method
 * that opens a URL, a navigation drawer action or the open-source licenses screen; links starting
 * with "http" open directly. The activity registers with TrackingManager in onCreate and removes
 * itself in onDestroy, and holds a ServiceMain connection between those same two calls. A Handler
 * task is cancelled on pause and posted again on resume or on a logo tap.
 */
package com.dorvero.urbanbiker;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.dorvero.urbanbiker.ui.NavigationDrawer;



import lib.sublimis.utils.MyUtils;

import app.log.DebugLog;
import app.tracking.LicenseManager;
import app.tracking.TrackingManager;
import app.ui.NoUnderlineSpan;
import app.ui.ViewUtils;
import app.util.AppUtils;

/**
 * "About" screen
 */
public class ActivityAbout extends BaseActivity {

    /**
     * Bound to the looper of the thread that constructs the activity, and used only to post and
     * remove pendingTask.
     */
    private final Handler handler = new Handler();
    /**
     * Runnable driven by the handler; postPendingTask and cancelPendingTask do nothing while it is
     * null.
     */
    private Runnable pendingTask = null;
    /**
     * Obtained in onCreate and released in onDestroy, where it is cleared after unbinding.
     */
    private volatile ServiceConnection serviceConnection = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops setup if the activity is already finishing, so no layout is loaded and no tracking
        // registration happens for a closing screen.
        if (isFinishing()) return;

        ActivityMain.configureSystemBars(this);

        // The manager is obtained or created before the activity is registered with it.
        TrackingManager.getOrCreate(this);
        TrackingManager.registerActivity(this);

        setContentView(R.layout.activity_about);

        // WindowInsets.Type and Insets exist only from API 30, so older versions skip this
        // padding.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final View topLayout = findViewById(R.id.topLayout);
            topLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Lets the view do its default inset handling first, then pads topLayout by
                    // the system bar sizes so content is not drawn under the status and navigation
                    // bars; the insets are returned unchanged.
                    v.onApplyWindowInsets(insets);
                    final Insets systemBars = insets.getInsets(WindowInsets.Type.systemBars());
                    v.setPadding(
                            systemBars.left,
                            systemBars.top,
                            systemBars.right,
                            systemBars.bottom
                    );

                    return insets;
                }
            });
            // Asks for a new insets pass so the listener also runs for the current insets, not
            // only for later changes.
            topLayout.requestApplyInsets();
        }

        TextView tv1;

        tv1 = findViewById(R.id.aboutText1);
        final String copyright = getString(R.string.copyrightVersionInfo);
        ViewUtils.setText(tv1, copyright);

        LicenseManager.showLicenseLabel((TextView) findViewById(R.id.licenseTag));

        // Hidden when any license is held; otherwise it opens the license screen by the same path
        // as the "#ky" anchor.
        tv1 = (TextView) findViewById(R.id.buyLicenseLink);
        if (LicenseManager.hasAnyLicense()) {
            ViewUtils.setVisibility(tv1, View.GONE);
        } else {
            tv1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBuyLicenseClick(ActivityAbout.this);
                        }
                    }
            );
            ViewUtils.setVisibility(tv1, View.VISIBLE);
        }

        TextView tv2;

        tv2 = findViewById(R.id.aboutText2);

        // Each positional %n$s placeholder takes the getString value in the same order, and the
        // "#xx" hrefs are keys rather than real URLs. For example, %2$s receives websiteForDisplay
        // inside the "#ww" anchor, so tapping it reaches onWebsiteClick. String resources are
        // inserted raw, so any markup they contain is parsed as HTML.
        setHtmlText(tv2, String.format(
                "<html><p>%1$s</p><p><a href=\"#ww\">%2$s</a><br />%3$s</p><p>%4$s</p><p><a href=\"#cl\">%5$s</a></p><p><a href=\"#ky\">%6$s</a></p><p><a href=\"#ps\">%7$s</a></p><p><a href=\"#ri\">%8$s</a></p><p><a href=\"#fb\">%9$s</a></p><p><a href=\"#sl\">%10$s</a></p></html>",
                getString(R.string.app_description),
                getString(R.string.websiteForDisplay),
                getString(R.string.copyright),
                getString(R.string.aboutScreenWarmWelcome),
                getString(R.string.aboutScreenChangeLogLink),
                getString(R.string.licenseUpgradeTitle),
                getString(R.string.menuRateAndComment),
                getString(R.string.menuSendDebugFeedback),
                getString(R.string.aboutScreenFacebookLink),
                getString(R.string.openSourceLicensesTitle)
                ));
        // Without LinkMovementMethod the clickable spans render but taps never reach their
        // onClick.
        tv2.setMovementMethod(LinkMovementMethod.getInstance());

        tv2 = findViewById(R.id.aboutText3);
        // The single link here, "#tr", opens the translation page.
        setHtmlText(tv2, String.format(
                "<html><h3>%1$s</h3><p>%2$s <a href=\"#tr\">%3$s</a></p></html>",
                getString(R.string.aboutScreenTranslationsTitle),
                getString(R.string.aboutScreenTranslationsText),
                getString(R.string.appLanguageTranslateLinkForDisplay)
                ));
        tv2.setMovementMethod(LinkMovementMethod.getInstance());

        tv2 = findViewById(R.id.aboutText4);
        // No movement method is set for this view because the disclaimer contains only formatting
        // tags, no links.
        setHtmlText(tv2, String.format(
                "<html><h3>%1$s</h3><p><em>%2$s</em></p><p>%3$s</p><p><strong>%4$s</strong></p></html>",
                getString(R.string.disclaimerTitle),
                getString(R.string.disclaimerText1),
                getString(R.string.disclaimerText2),
                getString(R.string.disclaimerText3)
                ));

        final ImageView logoIcon = findViewById(R.id.logoIcon);
        logoIcon.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogAboutLogoClick(v);
                    }
                }
        );

        // Kept so that onDestroy can unbind the same connection.
        serviceConnection = ServiceMain.getNoConnection(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Mirrors registerActivity in onCreate.
        TrackingManager.removeActivity(ActivityAbout.this);

        ServiceMain.unbindNoop(this, serviceConnection);
        serviceConnection = null;
    }

    /**
     * Cancels before posting so repeated taps leave at most one queued copy; a delay of 0 runs the
     * task on the handler's next turn.
     */
    public void dialogAboutLogoClick(View v) {
        cancelPendingTask();

        postPendingTask(0L);
    }

    private void postPendingTask(long delayMillis) {
        if ((pendingTask != null) && (handler != null)) {
            handler.postDelayed(pendingTask, delayMillis);
        }
    }

    private void cancelPendingTask() {
        if ((pendingTask != null) && (handler != null)) {
            handler.removeCallbacks(pendingTask);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes the queued task so it cannot run while the screen is not in the foreground.
        cancelPendingTask();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFinishing()) return;

        // Posted again on every resume with a 9000 ms delay; because onPause cancels it, the task
        // runs only after 9 seconds of uninterrupted foreground time.
        postPendingTask(9000L);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isFinishing()) return;

        // Applies pending licenses each time the screen becomes visible.
        LicenseManager.applyPendingLicenses(this);
    }

    @Override
    protected void onStop() {
        // Exceptions from the base onStop are logged instead of propagating.
        try {
            super.onStop();
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    private void openChangelog() {
        MyUtils.openUrl(this, AppUtils.getCachedString(R.string.webHelpChangelog));
    }

    // Replaces a plain URL span with a clickable span that handles the in-app "#" anchors
    private void replaceLinkSpan(SpannableStringBuilder builder, final URLSpan span) {
        // Copies the old span's start, end and flags so the replacement covers the same text with
        // the same edge behaviour. The new span is set first and the original removed afterwards,
        // so only the new handler reacts to taps.
        if (builder != null && span != null) {
            final int start = builder.getSpanStart(span);
            final int end = builder.getSpanEnd(span);
            final int flags = builder.getSpanFlags(span);

            builder.setSpan(new NoUnderlineSpan() {
                @Override
                public void onClick(View widget) {
                    // The URL is read at click time from the captured span. An "http" prefix,
                    // which also matches "https", opens the link directly, and an anchor not
                    // listed below makes the tap do nothing.
                    final String url = span.getURL();
                    if (MyUtils.startsWith(url, "http")) {
                        MyUtils.openUrl(ActivityAbout.this, url);
                    } else if (MyUtils.isEqual(url, "#ww")) {
                        onWebsiteClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#cl")) {
                        onChangelogClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#ky")) {
                        onBuyLicenseClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#ps")) {
                        onRateAndCommentClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#fb")) {
                        onFacebookClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#tr")) {
                        onTranslateClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#ri")) {
                        onDebugFeedbackClick(ActivityAbout.this);
                    } else if (MyUtils.isEqual(url, "#sl")) {
                        onOpenSourceClick(ActivityAbout.this);
                    }
                }
            }, start, end, flags);

            builder.removeSpan(span);
        }
    }

    private void openBuyLicense() {
        NavigationDrawer.openLicenses(this);
    }

    private void openDebugFeedback() {
        NavigationDrawer.sendFeedbackEmail(this);
    }

    private void openFacebookPage() {
        MyUtils.openUrl(this, AppUtils.getCachedString(R.string.facebookPageLink));
    }

    private void openRateAndComment() {
        NavigationDrawer.showReviewNudge(this);
    }

    private void openSourceLicenses() {
        try {
            // The title is static library state, so it is set before launching to give the
            // licenses list a localized title; a failure to launch is logged and the tap is
            // ignored.
            OssLicensesMenuActivity.setActivityTitle( getString(R.string.openSourceLicensesTitle) );
            startActivity(new Intent(this, OssLicensesMenuActivity.class));
        } catch (Exception ex) {
            DebugLog.logThrowable(ex);
        }
    }

    private void openTranslateLink() {
        MyUtils.openUrl(this, AppUtils.getCachedString(R.string.appLanguageTranslateLink));
    }

    private void openWebsite() {
        MyUtils.openUrl(this, AppUtils.getCachedString(R.string.website));
    }

    private void setHtmlText(TextView tview, String html) {
        if (tview != null && html != null) {
            // Converts the tags into spans, producing a URLSpan for each anchor element.
            final CharSequence text = Html.fromHtml(html);
            // Copies the text into a mutable builder because its spans are replaced below.
            final SpannableStringBuilder builder = new SpannableStringBuilder(text);

            // getSpans returns an array snapshot, so replacing spans inside the loop does not
            // disturb the iteration.
            URLSpan[] urls = builder.getSpans(0, text.length(), URLSpan.class);
            if (urls != null && urls.length > 0) {
                for (URLSpan span : urls) {
                    replaceLinkSpan(builder, span);
                }
            }

            ViewUtils.setText(tview, builder);
        }
    }

    /**
     * Static entry points take the activity explicitly, and each one forwards to the matching
     * private open method.
     */
    static void onWebsiteClick(ActivityAbout activity) {
        activity.openWebsite();
    }

    static void onTranslateClick(ActivityAbout activity) {
        activity.openTranslateLink();
    }

    static void onOpenSourceClick(ActivityAbout activity) {
        activity.openSourceLicenses();
    }

    static void onRateAndCommentClick(ActivityAbout activity) {
        activity.openRateAndComment();
    }

    static void onFacebookClick(ActivityAbout activity) {
        activity.openFacebookPage();
    }

    static void onDebugFeedbackClick(ActivityAbout activity) {
        activity.openDebugFeedback();
    }

    static void onBuyLicenseClick(ActivityAbout activity) {
        activity.openBuyLicense();
    }

    static void onChangelogClick(ActivityAbout activity) {
        activity.openChangelog();
    }
}
