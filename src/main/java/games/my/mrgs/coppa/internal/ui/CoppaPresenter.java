/*
 * loadContent chooses the first page through PageRouter. The router then calls back onPageChanged
 * to render pages, and the flow callbacks (birthday, email, send again, check) run as the WebView
 * reports page actions through onHandleUrl. CoppaApi calls run in the background through
 * MRGSThreadUtil, and their answers are posted to a main-looper Handler, where storage and the
 * view are touched. Because onDetach clears the view, every view call is null-checked. isFinished
 * makes sure the receiver gets exactly one result or error and the dialog is closed at most once.
 */
package games.my.mrgs.coppa.internal.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.coppa.internal.CoppaStorage;
import games.my.mrgs.coppa.internal.Email;
import games.my.mrgs.coppa.internal.ResultHandler;
import games.my.mrgs.coppa.internal.api.Callback;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.data.MRGSEmailToken;
import games.my.mrgs.coppa.internal.data.MRGSSendEmailResult;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.pages.PageRouter;
import games.my.mrgs.coppa.internal.ui.pages.WebPage;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the COPPA pages: birthday, then the parent's email, then the check of the parent's
 * answer. Requests run in the background and their answers come back on the main thread.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaPresenter implements Contract.Presenter, PageRouter.OnRoteListener {
    /**
     * A sent email can be confirmed for a day; after that the parent's email must be entered
     * again.
     */
    static final long EMAIL_LIFETIME_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * The least time between two sent emails.
     */
    static final long SEND_COOLDOWN_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Cleared by onDetach; every use checks it for null first.
     */
    @Nullable
    private Contract.View view;
    private final CoppaOptions options;
    private final CoppaStorage storage;
    @Nullable
    private final ResultReceiver receiver;
    private final UiLocalization ui;
    private final PageRouter router;
    private final CoppaApi api;
    /**
     * Background API callbacks post here, so storage writes, routing and view calls run on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared by finish and finishWithError, so only the first of them reports to the receiver and
     * closes the dialog.
     */
    private final AtomicBoolean isFinished = new AtomicBoolean(false);

    public CoppaPresenter(@NonNull Contract.View view,
                          @NonNull CoppaOptions options,
                          @NonNull CoppaStorage storage,
                          @Nullable ResultReceiver receiver) {
        this.view = view;
        this.options = options;
        this.storage = storage;
        this.receiver = receiver;
        this.ui = options.getUiLocalization();
        this.router = new PageRouter(options, this);
        // The shared COPPA instance must be a CoppaIml, or this cast throws ClassCastException
        // while the presenter is being built.
        this.api = ((CoppaIml) MRGSCOPPA.getInstance()).getApi();
    }

    /**
     * A child whose parent's email is still waiting for an answer goes straight to the check page.
     */
    @Override
    public void loadContent() {
        if (view != null) {
            view.showLoader(ui.getLoading());
        }
        Email email = storage.getLastEmail();
        // Example: an UNDER_AGED child whose last email was sent 3 hours ago resumes at the check
        // page. If that email was sent 25 hours ago it is past the 24-hour lifetime, and the flow
        // restarts at the birthday page.
        if (storage.getAgeState() == CoppaStorage.AgeState.UNDER_AGED && email != null && !isExpired(email)) {
            router.showCheckResult(email.getEmail());
        } else {
            router.showBirthday();
        }
    }

    @Override
    public void onBackPressed() {
        // On the first page the router cannot go back, and the press is ignored here.
        if (router.canGoBack()) {
            router.goBack();
        }
    }

    @Override
    public void onDetach() {
        view = null;
    }

    @Override
    public boolean onHandleUrl(@Nullable String url) {
        Log.d("MRGSCOPPA", "page action: " + url);
        router.processUrl(url);
        // Always true, so the WebView never loads a page action itself; the router turns the url
        // into a flow step.
        return true;
    }

    @Override
    public void onPageFinished() {
        if (view != null) {
            view.hideLoader();
        }
    }

    @Override
    public void onPageChanged(@NonNull WebPage page) {
        // A local copy keeps the reference stable for the whole method even if onDetach clears the
        // field meanwhile.
        Contract.View view = this.view;
        if (view == null) {
            return;
        }
        view.hideKeyboard();
        try {
            Context context = view.getContext();
            if (context == null) {
                throw new IllegalStateException("context is null");
            }
            view.showPage(page.getContent(context));
        } catch (Throwable e) {
            Log.e("MRGSCOPPA", "Couldn't show page, cause: " + e.getMessage(), e);
            finishWithError(new MRGSError(-1, "Couldn't show COPPA page cause: " + e.getMessage()));
        }
    }

    @Override
    public void onBirthdayChanged(boolean overAged) {
        if (overAged) {
            storage.setAgeState(CoppaStorage.AgeState.OVER_AGED);
            finish(MRGSCOPPAShowResult.Reason.OVER_AGED);
            return;
        }
        // Stored before any email is sent, so a later loadContent can resume at the check page
        // once an email exists.
        storage.setAgeState(CoppaStorage.AgeState.UNDER_AGED);
        if (options.isRestrictEnabled()) {
            router.showRestrict();
        } else {
            router.showEmail();
        }
    }

    @Override
    public void onHandleEmail(@Nullable String email) {
        // A null, empty or badly formed address shows an error and sends nothing.
        if (MRGSStringUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(ui.getInvalidEmail());
            return;
        }
        sendEmail(email);
    }

    @Override
    public void sendEmailAgain() {
        Email email = storage.getLastEmail();
        // With no stored email there is nothing to resend, so the user goes back to the email
        // page.
        if (email == null) {
            router.showEmail();
        } else {
            sendEmail(email.getEmail());
        }
    }

    private void sendEmail(@NonNull String email) {
        Email last = storage.getLastEmail();
        if (last != null) {
            // The cooldown compares against the newest email of any address. Example: sent 2
            // minutes ago gives remaining = 300000 - 120000 = 180000 ms, so the send is refused
            // with "3" plus the minutes text. After 5 minutes remaining is at most 0 and the send
            // goes ahead.
            long remaining = SEND_COOLDOWN_MS - (System.currentTimeMillis() - last.getTimestamp());
            if (remaining > 0) {
                showError(ui.getCooldownExceeded() + " " + formatTime(remaining));
                return;
            }
        }
        if (view != null) {
            view.hideKeyboard();
            view.showLoader(ui.getSending());
        }
        String lang = options.getHtmlLocalization().getLanguage();
        // An empty language falls back to "en" for the email the server sends.
        MRGSThreadUtil.invokeInBackground(() -> api.createEmail(email, MRGSStringUtils.isEmpty(lang) ? "en" : lang, new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                MRGSSendEmailResult sendResult = MRGSSendEmailResult.from(result);
                if (MRGSStringUtils.isEmpty(sendResult.getToken())) {
                    // An answer without a token is handled as a failure; onFailure is called
                    // directly on the background thread and posts the error itself.
                    onFailure(new IllegalStateException("token is empty"));
                    return;
                }
                handler.post(() -> {
                    hideLoader();
                    // The email is stored only once the server returned a token, so a failed send
                    // neither starts the cooldown nor shows up on the check page.
                    storage.addEmail(Email.create(email, sendResult.getToken()));
                    router.showCheckResult(email);
                });
            }

            @Override
            public void onFailure(Exception throwable) {
                Log.e("MRGSCOPPA", "Couldn't send email, cause: " + throwable.getMessage());
                handler.post(() -> {
                    hideLoader();
                    showError(ui.getEmailSendError());
                });
            }
        }));
    }

    /**
     * Asks the server about every email still in its lifetime: one confirmed answer ends the flow,
     * a refusal shows the restrict page.
     */
    @Override
    public void onCheckResult() {
        List<Email> emails = new ArrayList<>();
        for (Email email : storage.getEmails()) {
            if (!isExpired(email)) {
                emails.add(email);
            }
        }
        // Expired emails are removed from storage for good before the check, so only tokens
        // younger than 24 hours are sent.
        storage.saveEmails(emails);
        if (emails.isEmpty()) {
            // When every email has expired, the user is told so and must enter the parent's email
            // again.
            showError(ui.getAllEmailsExpired());
            router.showEmail();
            return;
        }
        List<String> tokens = new ArrayList<>();
        for (Email email : emails) {
            tokens.add(email.getToken());
        }
        if (view != null) {
            view.showLoader(ui.getChecking());
        }
        MRGSThreadUtil.invokeInBackground(() -> api.checkEmail(tokens, new Callback<JSONArray>() {
            @Override
            public void onSuccess(JSONArray result) {
                boolean confirmed = false;
                boolean refused = false;
                // One confirmed token wins over any refusals. Example: [refused, confirmed] ends
                // as confirmed. A refusal counts only when nothing is confirmed. Tokens not
                // proceeded set neither flag and lead to the check-error text.
                for (int i = 0; i < result.length(); i++) {
                    MRGSEmailToken token = MRGSEmailToken.from(result.optJSONObject(i));
                    if (token.isProceeded() && token.isValid()) {
                        confirmed = true;
                    } else if (token.isProceeded()) {
                        refused = true;
                    }
                }
                // confirmed and refused are reassigned in the loop, so final copies are needed for
                // the posted lambda.
                final boolean isConfirmed = confirmed;
                final boolean isRefused = refused;
                handler.post(() -> {
                    hideLoader();
                    if (isConfirmed) {
                        storage.setAgeState(CoppaStorage.AgeState.PARENT_CONFIRMED);
                        finish(MRGSCOPPAShowResult.Reason.PARENT_CONFIRMED);
                    } else if (isRefused) {
                        router.showRestrict();
                    } else {
                        showError(ui.getEmailCheckError());
                    }
                });
            }

            @Override
            public void onFailure(Exception throwable) {
                Log.e("MRGSCOPPA", "Couldn't check email, cause: " + throwable.getMessage());
                handler.post(() -> {
                    hideLoader();
                    showError(ui.getEmailCheckError());
                });
            }
        }));
    }

    private static boolean isExpired(@NonNull Email email) {
        // The comparison is strict, so an email exactly 24 hours old still counts as valid.
        return System.currentTimeMillis() - email.getTimestamp() > EMAIL_LIFETIME_MS;
    }

    @NonNull
    private String formatTime(long millis) {
        // toMinutes truncates. Example: 119999 ms gives 1 and the one-minute text, while 59999 ms
        // gives 0 and the less-than-a-minute text.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (minutes >= 2) {
            return minutes + " " + ui.getMinutes();
        } else if (minutes == 1) {
            return ui.getOneMinute();
        }
        return ui.getLessThanMinute();
    }

    private void hideLoader() {
        if (view != null) {
            view.hideLoader();
        }
    }

    private void showError(@NonNull String message) {
        if (view != null) {
            view.showError(ui.getError(), message);
        }
    }

    private void finish(@NonNull MRGSCOPPAShowResult.Reason reason) {
        // Only the first caller flips the flag from false to true; later finish or error calls do
        // nothing.
        if (isFinished.compareAndSet(false, true)) {
            ResultHandler.sendResult(receiver, reason);
            if (view != null) {
                view.closeDialog();
            }
        }
    }

    private void finishWithError(@NonNull MRGSError error) {
        if (isFinished.compareAndSet(false, true)) {
            ResultHandler.sendError(receiver, error);
            if (view != null) {
                view.closeDialog();
            }
        }
    }
}
