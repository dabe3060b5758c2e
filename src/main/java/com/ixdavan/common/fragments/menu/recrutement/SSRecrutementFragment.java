/*
 * Builds the recruitment screen from local CMS data. LoadDatasTask reads the jobs, the
 * testimonials and the video keyed _JOBS_VIDEO_ID through SSCmsDAO, then onPostExecute fills jobs
 * and rebuilds each section. The user may pick one job (selectedJob) and a CV file.
 * choisirCvAction opens a document picker through the activity with REQUEST_CV, and the result
 * arrives in loadFileUri, which stores cvUri and shows the file name. envoyerAction checks the
 * fields and the CV, then hands the text and the attached file through ACTION_SEND to an app the
 * user chooses.
 */
package com.ixdavan.common.fragments.menu.recrutement;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.activities.SSWebActivity;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.cms.SSJob;
import com.ixdavan.common.models.cms.SSTemoignage;
import com.ixdavan.common.models.cms.SSVideo;
import com.ixdavan.common.sqlite.SSCmsDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Recruitment: the jobs offered (one may be picked), the staff's testimonials, the recruitment
 * video, and an application form whose CV is a file chosen on the phone (request 98, handed back
 * by BaseActivity through loadFileUri). The application is sent with the phone's mail app, the CV
 * attached.
 */
public class SSRecrutementFragment extends SSFragmentParent {

    /**
     * Request code passed to startActivityForResult in choisirCvAction; it is public so the
     * activity can recognise the CV result.
     */
    public static final int REQUEST_CV = 98;

    /**
     * Filled by LoadDatasTask; reloadJobs builds one row per entry.
     */
    private final List<SSJob> jobs = new ArrayList<>();
    /**
     * Null means a spontaneous application. It is compared by reference with the entries of jobs.
     */
    private SSJob selectedJob;
    /**
     * Null until a file is chosen; envoyerAction refuses to send without it.
     */
    private Uri cvUri;

    private Button recrutementVideoButton;
    private LinearLayout recrutementJobsLayout;
    private LinearLayout recrutementTemoignagesLayout;
    private EditText recrutementPrenomEditText;
    private EditText recrutementNomEditText;
    private EditText recrutementEmailEditText;
    private EditText recrutementTelephoneEditText;
    private TextView recrutementCvTextView;

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_recrutement;
    }

    @Override
    protected String getNavigationBarTitle() {
        return activity.getString(R.string.recrutement);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        if (getView() == null) return;

        recrutementVideoButton = getView().findViewById(R.id.recrutementVideoButton);
        recrutementJobsLayout = getView().findViewById(R.id.recrutementJobsLayout);
        recrutementTemoignagesLayout = getView().findViewById(R.id.recrutementTemoignagesLayout);
        recrutementPrenomEditText = getView().findViewById(R.id.recrutementPrenomEditText);
        recrutementNomEditText = getView().findViewById(R.id.recrutementNomEditText);
        recrutementEmailEditText = getView().findViewById(R.id.recrutementEmailEditText);
        recrutementTelephoneEditText = getView().findViewById(R.id.recrutementTelephoneEditText);
        recrutementCvTextView = getView().findViewById(R.id.recrutementCvTextView);
        Button recrutementCvButton = getView().findViewById(R.id.recrutementCvButton);
        Button recrutementEnvoyerButton = getView().findViewById(R.id.recrutementEnvoyerButton);

        // Stays hidden until reloadVideo finds a video with a slug.
        recrutementVideoButton.setVisibility(View.GONE);
        recrutementCvButton.setOnClickListener(v -> choisirCvAction());
        recrutementEnvoyerButton.setOnClickListener(v -> envoyerAction());

        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        activity.showFooter(false);

        SSTracking.trackScreen(activity, "recrutement", "recrutement");
    }

    /**
     * The CV chosen in the document picker.
     */
    public void loadFileUri(Uri fileUri) {
        // Stored before the checks. A null URI therefore clears an earlier choice, and a URI that
        // arrives before the view exists is still kept for sending.
        this.cvUri = fileUri;
        if (recrutementCvTextView == null || fileUri == null) return;

        // Fallback name used when the provider gives no display name.
        String nom = fileUri.getLastPathSegment();
        // Only DISPLAY_NAME is projected, so it is column 0. The try-with-resources block closes
        // the cursor.
        try (Cursor cursor = activity.getContentResolver().query(fileUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                nom = cursor.getString(0);
            }
        } catch (Exception e) {
            // When the query fails, the path-segment name is kept.
            SSUtils.log("SSRecrutementFragment", "Error loadFileUri : " + e.getMessage());
        }
        recrutementCvTextView.setText(nom);
    }

    private void choisirCvAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "image/*"});
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Started from the activity, whose onActivityResult hands the file back to this screen.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.explorer_les_documents)), REQUEST_CV);
    }

    private void envoyerAction() {
        SSUtils.hideKeyboard(activity);

        String prenom = recrutementPrenomEditText.getText().toString().trim();
        String nom = recrutementNomEditText.getText().toString().trim();
        String email = recrutementEmailEditText.getText().toString().trim();
        String telephone = recrutementTelephoneEditText.getText().toString().trim();

        // The fields were trimmed first, so a field holding only spaces counts as empty. The CV is
        // required as well.
        if (prenom.length() == 0 || nom.length() == 0 || email.length() == 0 || telephone.length() == 0 || cvUri == null) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
            return;
        }
        // The email format is checked only once every field is filled.
        if (!SSUtils.isValidEmail(email)) {
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.le_format_de_l_adresse_email_n_est_pas_correct), getString(R.string.ok), null);
            return;
        }

        // Without a selected job, the application is sent as spontaneous.
        String poste = selectedJob != null ? selectedJob.getNom() : getString(R.string.recrutement_candidature_spontanee);
        // The body is the recrutement_poste_x text with {{0}} set to the job, followed by the
        // first and last name, the email and the phone, each on its own line.
        String texte = getString(R.string.recrutement_poste_x).replace("{{0}}", poste) + "\n"
                + prenom + " " + nom + "\n"
                + email + "\n"
                + telephone;

        // The provider's MIME type labels the attachment; octet-stream is used when the provider
        // reports none.
        String type = activity.getContentResolver().getType(cvUri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type != null ? type : "application/octet-stream");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recrutement_candidature_x).replace("{{0}}", poste));
        intent.putExtra(Intent.EXTRA_TEXT, texte);
        intent.putExtra(Intent.EXTRA_STREAM, cvUri);
        // Grants the receiving app read access to the CV URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The event is tracked only after the chooser starts. If starting it throws, the error
            // is logged and the user is asked to retry later.
            startActivity(Intent.createChooser(intent, getString(R.string.recrutement_envoyer)));
            SSTracking.trackEvent(activity, "recrutement", "candidature", poste, "recrutement");
        } catch (Exception e) {
            SSUtils.log("SSRecrutementFragment", "Error envoyerAction : " + e.getMessage());
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
        }
    }

    /**
     * A tap on a job picks it for the application; a second tap lets it go.
     */
    private void reloadJobs() {
        // Rebuilt from jobs on every call, which keeps the bold row matching selectedJob.
        recrutementJobsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (SSJob job : jobs) {
            View row = inflater.inflate(R.layout.adapter_job, recrutementJobsLayout, false);
            TextView jobNomTextView = row.findViewById(R.id.jobNomTextView);
            TextView jobDescriptionTextView = row.findViewById(R.id.jobDescriptionTextView);
            jobNomTextView.setText(job.getNom());
            jobDescriptionTextView.setText(job.getDescription());
            // A reference comparison: the selected row is the one holding the same SSJob object.
            boolean selected = job == selectedJob;
            jobNomTextView.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            jobNomTextView.setTextColor(ContextCompat.getColor(activity, selected ? R.color.ss_color_light : R.color.ss_color_dark));
            row.setOnClickListener(v -> {
                // Tapping the selected job clears it, and tapping another job replaces it.
                // Example: with jobs A and B and A selected, tapping B selects B, and tapping B
                // again selects none.
                selectedJob = (selectedJob == job) ? null : job;
                // Rebuilds every row so the bold text and colour move to the new choice.
                reloadJobs();
            });
            recrutementJobsLayout.addView(row);
        }
    }

    private void reloadTemoignages(List<SSTemoignage> temoignages) {
        recrutementTemoignagesLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (SSTemoignage temoignage : temoignages) {
            // Testimonials reuse the job row layout, with the title in the name field. The short
            // description is shown when it is not empty, otherwise the full one.
            View row = inflater.inflate(R.layout.adapter_job, recrutementTemoignagesLayout, false);
            ((TextView) row.findViewById(R.id.jobNomTextView)).setText(temoignage.getTitle());
            ((TextView) row.findViewById(R.id.jobDescriptionTextView)).setText(temoignage.getDescriptionShort().length() > 0 ? temoignage.getDescriptionShort() : temoignage.getDescription());
            recrutementTemoignagesLayout.addView(row);
        }
        // The section is hidden when there are no testimonials.
        recrutementTemoignagesLayout.setVisibility(temoignages.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * The video named by the configuration opens in the app's web view.
     */
    private void reloadVideo(SSVideo video) {
        // No video, or a video with an empty slug, leaves the button hidden.
        if (video == null || video.getSlug().length() == 0) {
            recrutementVideoButton.setVisibility(View.GONE);
            return;
        }
        recrutementVideoButton.setVisibility(View.VISIBLE);
        recrutementVideoButton.setOnClickListener(v -> {
            Intent webIntent = new Intent(activity, SSWebActivity.class);
            // Example: slug abc gives the base URL followed by /video/abc, passed as the urlString
            // extra.
            webIntent.putExtra("urlString", SSUtils.getSSAppBaseUrl(activity) + "/video/" + video.getSlug());
            activity.startActivity(webIntent);
        });
    }

    private class LoadDatasTask extends SSAsyncTask {
        /**
         * These start empty, so a failed read leaves empty sections rather than nulls.
         */
        private List<SSJob> jobsResult = new ArrayList<>();
        private List<SSTemoignage> temoignages = new ArrayList<>();
        private SSVideo video;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Read in this order. An exception in one read skips the reads after it, which
                // keep their defaults.
                jobsResult = SSCmsDAO.jobs(activity);
                temoignages = SSCmsDAO.temoignages(activity);
                video = SSCmsDAO.video(activity, "_JOBS_VIDEO_ID");
            } catch (Exception e) {
                SSUtils.log("SSRecrutementFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Hidden before the view check, so the loader also goes away when the view is gone.
            activity.showLoader(false);
            if (getView() == null) return;

            // The list is refilled in place because reloadJobs and its row listeners read this
            // field.
            jobs.clear();
            jobs.addAll(jobsResult);
            reloadJobs();
            reloadTemoignages(temoignages);
            reloadVideo(video);
        }
    }
}
