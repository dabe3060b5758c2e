/*
 * Shows the article of one help centre section and, when that article has a form, builds one input
 * per field and sends the answers by mail. setSection must be called before the view is built.
 * construct then wires the two buttons and starts LoadDatasTask, whose result fills article and
 * drives reloadDatas, which fills champsViews through addChamp. envoyerAction walks champsViews in
 * form order and reads each input through valeur and the ZDChamp kept in its tag. The photo Uri
 * can arrive through loadPhotoUri at any time and is applied again once the article is loaded.
 */
package com.ixdavan.common.fragments.compte.serviceclient;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavan.common.R;
import com.ixdavan.common.fragments.SSFragmentParent;
import com.ixdavan.common.models.zendesk.ZDArticle;
import com.ixdavan.common.models.zendesk.ZDChamp;
import com.ixdavan.common.models.zendesk.ZDOption;
import com.ixdavan.common.models.zendesk.ZDSection;
import com.ixdavan.common.sqlite.SSZendeskDAO;
import com.ixdavan.common.tracking.SSTracking;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A help centre section: its article, and when the article has a form, the form's fields (text,
 * long text, a choice among options, a box to tick) with an optional photo (picked with request
 * 200, cropped with 203 and handed back by BaseActivity through loadPhotoUri). Required fields
 * and fields with a pattern are checked; the request is then sent with the phone's mail app.
 */
public class SSServiceClientDetailFragment extends SSFragmentParent {

    /**
     * Request code passed with the picture chooser in choisirPhotoAction.
     */
    public static final int REQUEST_PHOTO = 200;

    /**
     * Set through setSection before the fragment is shown; when it is null, construct builds
     * nothing and the title falls back to the customer service label.
     */
    private ZDSection section;
    /**
     * Null until LoadDatasTask succeeds; envoyerAction does nothing while it is null.
     */
    private ZDArticle article;
    /**
     * Kept even while the views don't exist yet, so onPostExecute can show it later; when set, it
     * is attached to the mail as a JPEG stream.
     */
    private Uri photoUri;

    /**
     * Inputs in the order of the form's fields, each tagged with its ZDChamp; reloadDatas clears
     * and refills it so a second load does not duplicate fields.
     */
    private final List<View> champsViews = new ArrayList<>();

    private LinearLayout serviceClientDetailFormulaireLayout;
    private LinearLayout serviceClientDetailChampsLayout;
    private ImageView serviceClientDetailPhotoImageView;

    public void setSection(ZDSection section) {
        this.section = section;
    }

    @Override
    protected int getViewLayout() {
        return R.layout.fragment_service_client_detail;
    }

    @Override
    protected String getNavigationBarTitle() {
        return section != null ? section.getNom() : activity.getString(R.string.compte_service_client);
    }

    @Override
    public boolean isChildren() {
        return true;
    }

    @Override
    public void construct(Bundle savedInstanceState) {
        // Without a section there is nothing to load, so the loader is not shown and the buttons
        // stay unwired.
        if (getView() == null || section == null) return;

        serviceClientDetailFormulaireLayout = getView().findViewById(R.id.serviceClientDetailFormulaireLayout);
        serviceClientDetailChampsLayout = getView().findViewById(R.id.serviceClientDetailChampsLayout);
        serviceClientDetailPhotoImageView = getView().findViewById(R.id.serviceClientDetailPhotoImageView);
        Button serviceClientDetailPhotoButton = getView().findViewById(R.id.serviceClientDetailPhotoButton);
        Button serviceClientDetailEnvoyerButton = getView().findViewById(R.id.serviceClientDetailEnvoyerButton);

        // The form block stays hidden until reloadDatas finds fields, and the picture stays hidden
        // until a photo Uri is set.
        serviceClientDetailFormulaireLayout.setVisibility(View.GONE);
        serviceClientDetailPhotoImageView.setVisibility(View.GONE);
        serviceClientDetailPhotoButton.setOnClickListener(v -> choisirPhotoAction());
        serviceClientDetailEnvoyerButton.setOnClickListener(v -> envoyerAction());

        // LoadDatasTask.onPostExecute hides the loader again, whether or not the article was
        // found.
        activity.showLoader(true);
        new LoadDatasTask().startTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showNavigationBar(true);
        activity.getNavigationBar().hideClose();
        activity.getNavigationBar().showMenu();
        // The category and section lists show the footer; this screen hides it.
        activity.showFooter(false);

        if (section != null) {
            SSTracking.trackScreen(activity, "compte", "service client", section.getNom());
        }
    }

    /**
     * The cropped photo to join to the request.
     */
    public void loadPhotoUri(Uri uri) {
        this.photoUri = uri;
        // Before construct the image view is null; the Uri is still stored so onPostExecute can
        // show it.
        if (serviceClientDetailPhotoImageView == null) return;

        if (uri != null) {
            serviceClientDetailPhotoImageView.setImageURI(uri);
            serviceClientDetailPhotoImageView.setVisibility(View.VISIBLE);
        } else {
            // A null Uri hides any picture shown before.
            serviceClientDetailPhotoImageView.setVisibility(View.GONE);
        }
    }

    private void choisirPhotoAction() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // Started from the activity, which crops the picture and hands it back to this screen.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.explorer_les_documents)), REQUEST_PHOTO);
    }

    private void reloadDatas() {
        // Called only from onPostExecute after its getView check, so getView is not null here;
        // article must already be set.
        TextView serviceClientDetailTitleTextView = getView().findViewById(R.id.serviceClientDetailTitleTextView);
        TextView serviceClientDetailBodyTextView = getView().findViewById(R.id.serviceClientDetailBodyTextView);

        serviceClientDetailTitleTextView.setText(article.getNom());
        serviceClientDetailBodyTextView.setText(Html.fromHtml(article.getBody()));
        // Without this movement method, links in the article's HTML would not respond to taps.
        serviceClientDetailBodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // An article without a form is an answer only.
        List<ZDChamp> champs = article.getFormulaire().getChamps();
        // An empty form id or an empty field list leaves the form block hidden and builds no
        // inputs.
        if (article.getFormulaire().getIdFormulaire().length() == 0 || champs.isEmpty()) {
            serviceClientDetailFormulaireLayout.setVisibility(View.GONE);
            return;
        }
        serviceClientDetailFormulaireLayout.setVisibility(View.VISIBLE);
        // Clearing the layout and champsViews together keeps them matched one to one, even if the
        // article is loaded again.
        serviceClientDetailChampsLayout.removeAllViews();
        champsViews.clear();
        for (ZDChamp champ : champs) {
            addChamp(champ);
        }
    }

    /**
     * One field: its title (a star when required) and its input, by type.
     */
    private void addChamp(ZDChamp champ) {
        // 8 dp of spacing above each title, converted to pixels for the screen's density.
        int marge = SSUtils.getValueInDP(activity, 8);

        TextView titreTextView = new TextView(activity);
        // Example: a required field named Email gets the title "Email *".
        titreTextView.setText(champ.isRequired() ? champ.getNom() + " *" : champ.getNom());
        titreTextView.setPadding(0, marge, 0, 0);

        View input;
        switch (champ.getType()) {
            case "tagger": {
                Spinner spinner = new Spinner(activity);
                List<String> noms = new ArrayList<>();
                // When several options are both selectable and default, the last one wins. When
                // none is, row 0 is selected, and valeur reads it as empty if it is a header.
                // Example: options [Delivery (header), Late (default), Lost] give selection 1.
                int selection = 0;
                for (ZDOption option : champ.getOptions()) {
                    noms.add(option.getNom());
                    if (option.isCanSelect() && option.isDefault()) {
                        selection = noms.size() - 1;
                    }
                }
                // noms is built in the same order as champ.getOptions(), so one list position
                // indexes both.
                spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, noms) {
                    // Section headers ("Delivery" of "Delivery::Late") can't be chosen.
                    @Override
                    public boolean isEnabled(int position) {
                        return champ.getOptions().get(position).isCanSelect();
                    }
                });
                spinner.setSelection(selection);
                input = spinner;
                break;
            }
            case "checkbox": {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(champ.getNom());
                // The box shows the field name as its own text, so the separate title is hidden,
                // and with it the star of a required field.
                titreTextView.setVisibility(View.GONE);
                input = checkBox;
                break;
            }
            default: {
                EditText editText = new EditText(activity);
                if (champ.getType().contentEquals("textarea") || champ.getType().contentEquals("description")) {
                    // Long text types get multi-line input with at least four visible lines.
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    editText.setMinLines(4);
                } else if (champ.getType().contentEquals("integer") || champ.getType().contentEquals("decimal")) {
                    // Numeric keyboard that allows a decimal point; the value is still read back
                    // as text.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                } else {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                input = editText;
                break;
            }
        }
        // The tag links the view back to its field for valeur and envoyerAction.
        input.setTag(champ);
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        serviceClientDetailChampsLayout.addView(titreTextView);
        serviceClientDetailChampsLayout.addView(input);
        champsViews.add(input);
    }

    /**
     * The value typed or chosen in a field ("" for none).
     */
    private String valeur(View input) {
        // Relies on the tag set in addChamp, which every view in champsViews has.
        ZDChamp champ = (ZDChamp) input.getTag();
        if (input instanceof Spinner) {
            // A spinner with no rows reports -1; the bounds check turns that into an empty value,
            // as it does for a header row.
            int position = ((Spinner) input).getSelectedItemPosition();
            if (position >= 0 && position < champ.getOptions().size() && champ.getOptions().get(position).isCanSelect()) {
                return champ.getOptions().get(position).getNom();
            }
            return "";
        } else if (input instanceof CheckBox) {
            // A ticked box yields the localized yes label and an unticked one yields "", so a
            // required box must be ticked.
            return ((CheckBox) input).isChecked() ? getString(R.string.profil_oui) : "";
        }
        // Surrounding spaces are trimmed, so a field holding only spaces counts as empty for the
        // required check.
        return ((EditText) input).getText().toString().trim();
    }

    private void envoyerAction() {
        SSUtils.hideKeyboard(activity);
        // Without a loaded article there is no form and no subject to send.
        if (article == null) return;

        StringBuilder texte = new StringBuilder();
        // Fields are checked in form order, and the first failure stops the whole send; the fields
        // after it are not checked.
        for (View input : champsViews) {
            ZDChamp champ = (ZDChamp) input.getTag();
            String valeur = valeur(input);
            if (champ.isRequired() && valeur.length() == 0) {
                activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.tous_les_champs_doivent_etre_renseignes), getString(R.string.ok), null);
                return;
            }
            // Empty values skip the pattern. matches() needs the whole value to fit, not just part
            // of it, and a pattern that fails to compile lets the value through.
            if (valeur.length() > 0 && champ.getRegexp().length() > 0) {
                boolean valide;
                try {
                    valide = Pattern.compile(champ.getRegexp()).matcher(valeur).matches();
                } catch (Exception e) {
                    valide = true;
                }
                if (!valide) {
                    activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_verifier_les_informations_saisies) + "\n" + champ.getNom(), getString(R.string.ok), null);
                    return;
                }
            }
            // Example: fields Order and Colour give "Order : 42\nColour : Red\n".
            texte.append(champ.getNom()).append(" : ").append(valeur).append("\n");
        }

        // Example: section Delivery and article Late parcel give the subject "Delivery - Late
        // parcel".
        String sujet = section.getNom() + " - " + article.getNom();
        // The motive line is added only when the form has a motive other than "0"; the motive
        // replaces the {{0}} placeholder in the string resource.
        if (article.getFormulaire().getMotif().length() > 0 && !article.getFormulaire().getMotif().contentEquals("0")) {
            texte.append(getString(R.string.service_client_motif_x).replace("{{0}}", article.getFormulaire().getMotif())).append("\n");
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, sujet);
        intent.putExtra(Intent.EXTRA_TEXT, texte.toString());
        // With a photo, the type becomes image/jpeg and the receiving app gets read access to the
        // Uri; otherwise the mail is plain text.
        if (photoUri != null) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, photoUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        // If starting the chooser throws, the catch shows a retry message instead; the event is
        // tracked only when the start succeeded.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.service_client_envoyer)));
            SSTracking.trackEvent(activity, "compte", "service client", sujet, "compte/service client/contact");
        } catch (Exception e) {
            SSUtils.log("SSServiceClientDetailFragment", "Error envoyerAction : " + e.getMessage());
            activity.showAlertDialog(getString(R.string.envoi_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
        }
    }

    /**
     * Reads the section's article off the main thread; on failure, articleResult stays null.
     */
    private class LoadDatasTask extends SSAsyncTask {
        private ZDArticle articleResult;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // construct checked section for null before it started this task.
                articleResult = SSZendeskDAO.articleInSection(activity, section.getIdSection());
            } catch (Exception e) {
                SSUtils.log("SSServiceClientDetailFragment", "Error LoadDatasTask : " + e.getMessage());
            }
            return super.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            activity.showLoader(false);
            // The loader is hidden first so it never stays up after the view is gone.
            if (getView() == null) return;

            // A failed or empty lookup leaves article null and shows an alert, so the form stays
            // hidden and sending does nothing.
            if (articleResult == null) {
                activity.showAlertDialog(getString(R.string.recuperation_des_donnees_impossible), getString(R.string.veuillez_reessayer_ulterieurement), getString(R.string.ok), null);
                return;
            }
            article = articleResult;
            reloadDatas();
            // A photo chosen before the article was read is shown now.
            loadPhotoUri(photoUri);
        }
    }
}
