/*
 * Shows a popup form that collects a customer's first name, last name, phone and birthdate plus
 * three consent switches. The form is prefilled from a customer JSON object and saved through web
 * services. construct inflates the layout, wires the listeners and calls reloadDatas, which fills
 * the consent texts from stored configuration and the fields from the customer. validerAction
 * checks the minimum age and, when mandatory, the consent and the identity fields, then writes the
 * values back into the same customer object and runs UpdateProfilTask. That task posts the
 * customer, refetches it and, on success, reports it to the listener and hides the popup. The
 * calendar field is shared by the date picker, the prefill and the age check.
 */
package com.ixdavan.common.view.carte.panier;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.lamudi.phonefield.PhoneInputLayout;
import com.ixdavan.common.R;
import com.ixdavan.common.activities.BaseActivity;
import com.ixdavan.common.sqlite.SSSetupDAO;
import com.ixdavan.common.utils.SSAsyncTask;
import com.ixdavan.common.utils.SSFormatters;
import com.ixdavan.common.utils.SSFormattersTemplate;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;
import com.ixdavan.common.webservices.SSWebServices;

import java.util.Calendar;
import java.util.Date;

import me.saket.bettermovementmethod.BetterLinkMovementMethod;

import org.json.JSONObject;

public class SSRgpdView extends RelativeLayout {
    /**
     * Callback that receives the customer object, either when the popup is closed or after a
     * successful update.
     */
    public interface OnRgpdViewListener {
        void customerUpdated(SSRgpdView rgpdView, JSONObject customer);
    }


    /**
     * This context is cast to BaseActivity in several places, so the view must be created from a
     * BaseActivity.
     */
    private final Context context;
    /**
     * Read by reloadDatas, changed in place by validerAction, and replaced by the refetched object
     * after a successful update. It is null when the view is built through the XML constructors.
     */
    private JSONObject customer;
    /**
     * Block holding the identity fields; reloadDatas hides it only when the customer already has
     * all of them.
     */
    private LinearLayout rgpdInfosLayout;
    private EditText rgpdFirstnameEditText;
    private EditText rgpdLastnameEditText;
    private PhoneInputLayout rgpdTelephoneInputLayout;
    private EditText rgpdBirthdateEditText;
    private TextView rgpdMentionTextView;
    private ImageButton rgpdMentionSwitchButton;
    private TextView rgpdEmailTextView;
    private ImageButton rgpdEmailSwitchButton;
    private TextView rgpdSmsTextView;
    private ImageButton rgpdSmsSwitchButton;
    private OnRgpdViewListener onRgpdViewListener;

    /**
     * When true, validation requires the CGV consent and every identity field. When false, only
     * the age check applies, and empty fields are simply not written.
     */
    private boolean mandatory = true;
    /**
     * Built once in construct and reused by every dialog that birthdateAction opens.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener;
    /**
     * Holds the birthdate being edited. Months are zero-based as in Calendar, so March is stored
     * as 2.
     */
    private Calendar calendar = null;
    /**
     * True only once a birthdate came from the customer or from the picker. It gates writing
     * "birthday" and the mandatory completeness check, since calendar always holds some date.
     */
    private boolean birthdateSet = false;
    /**
     * Consent flags mirrored by the three switch images and written to the customer as "1" or "0".
     */
    private boolean mention = false;
    private boolean email = false;
    private boolean sms = false;


    /**
     * The only constructor that takes a customer; the two layout constructors leave customer null,
     * so the form starts empty apart from the consent texts.
     */
    public SSRgpdView(Context context, JSONObject customer) {
        super(context);
        this.context = context;
        this.customer = customer;
        construct();
    }

    public SSRgpdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    public SSRgpdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        construct();
    }

    /**
     * Read only in validerAction, so it can be changed at any time before the user validates.
     */
    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void setOnRgpdViewListener(OnRgpdViewListener onRgpdViewListener) {
        this.onRgpdViewListener = onRgpdViewListener;
    }


    /**
     * Inflates view_rgpd into this layout and switches the activity window to adjust-resize, so
     * the keyboard shrinks the content instead of covering fields. It then binds every listener
     * and calls reloadDatas last, because that method needs all view references assigned. If the
     * inflater service is missing, the method returns early and every view field stays null.
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        View view = inflater.inflate(R.layout.view_rgpd, this, true);
        ((BaseActivity)context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ImageButton closeButton = view.findViewById(R.id.rgpdCloseButton);
        rgpdInfosLayout = view.findViewById(R.id.rgpdInfosLayout);
        LinearLayout rgpdFirstnameLayout = view.findViewById(R.id.rgpdFirstnameLayout);
        rgpdFirstnameEditText = view.findViewById(R.id.rgpdFirstnameEditText);
        LinearLayout rgpdLastnameLayout = view.findViewById(R.id.rgpdLastnameLayout);
        rgpdLastnameEditText = view.findViewById(R.id.rgpdLastnameEditText);
        RelativeLayout rgpdPhoneLayout = view.findViewById(R.id.rgpdPhoneLayout);
        rgpdTelephoneInputLayout = view.findViewById(R.id.rgpdTelephoneInputLayout);
        LinearLayout rgpdBirthdateLayout = view.findViewById(R.id.rgpdBirthdateLayout);
        rgpdBirthdateEditText = view.findViewById(R.id.rgpdBirthdateEditText);
        View rgpdBirthdateOverlayView = view.findViewById(R.id.rgpdBirthdateOverlayView);
        rgpdMentionTextView = view.findViewById(R.id.rgpdMentionTextView);
        rgpdMentionSwitchButton = view.findViewById(R.id.rgpdMentionSwitchButton);
        rgpdEmailTextView = view.findViewById(R.id.rgpdEmailTextView);
        rgpdEmailSwitchButton = view.findViewById(R.id.rgpdEmailSwitchButton);
        rgpdSmsTextView = view.findViewById(R.id.rgpdSmsTextView);
        rgpdSmsSwitchButton = view.findViewById(R.id.rgpdSmsSwitchButton);
        Button rgpdValiderButton = view.findViewById(R.id.rgpdValiderButton);



        //recuperation date du jour
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }


        closeButton.setOnClickListener(v -> closeAction());

        SSUtils.setCustomBackground(rgpdFirstnameLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
        SSUtils.setCustomBackground(rgpdLastnameLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
        SSUtils.setCustomBackground(rgpdPhoneLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));

        // The phone field's default country comes from the device locale. Its inner edit text can
        // be null, hence the check before restyling it.
        rgpdTelephoneInputLayout.setDefaultCountry(SSFormatters.getLocaleCountry());
        if (rgpdTelephoneInputLayout.getTextInputLayout().getEditText() != null) {
            rgpdTelephoneInputLayout.getTextInputLayout().getEditText().setBackgroundColor(Color.TRANSPARENT);
            rgpdTelephoneInputLayout.getTextInputLayout().getEditText().setTextColor(ContextCompat.getColor(context, R.color.ss_color_light));
        }

        SSUtils.setCustomBackground(rgpdBirthdateLayout, 0, 0, SSUtils.getValueInDP(context, 1), ContextCompat.getColor(context, R.color.ss_mid_gray_alpha_30));
        // Tapping the overlay view, not the edit text itself, opens the date picker through
        // birthdateAction.
        rgpdBirthdateOverlayView.setOnClickListener(v -> birthdateAction());
        // The picker passes a zero-based month, stored as is. Setting birthdateSet lets
        // validerAction accept and save the date.
        this.datePickerListener = (view1, selectedYear, selectedMonth, selectedDay) -> {
            // mis a jour de l'année à afficher
            calendar.set(Calendar.YEAR, selectedYear);
            // mis a jour du mois à afficher
            calendar.set(Calendar.MONTH, selectedMonth);
            // Mis a jour du jour à afficher
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
            birthdateSet = true;
            rgpdBirthdateEditText.setText(SSFormatters.string(context, calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));
        };


        // clic sur un lien dans les textView
        BetterLinkMovementMethod.OnLinkClickListener onLinkClickListener = (textView, url) -> {
            // Opens any tapped link in an external viewer. Exceptions such as no app handling the
            // URI are swallowed, and returning true marks the click as handled by this listener.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                context.startActivity(i);
            } catch (Exception ignored) {}
            return true;
        };
        // All three consent texts are wired the same way: the switch toggles its flag, links open
        // through onLinkClickListener, and long presses are consumed and ignored.
        rgpdMentionSwitchButton.setOnClickListener(v -> mentionAction());
        Linkify.addLinks(rgpdMentionTextView, Linkify.ALL);
        rgpdMentionTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        BetterLinkMovementMethod.linkify(Linkify.ALL, rgpdMentionTextView).setOnLinkClickListener(onLinkClickListener).setOnLinkLongClickListener((textView, url) -> {
            // Touche long sur un lien
            return true;
        });
        rgpdEmailSwitchButton.setOnClickListener(v -> emailAction());
        Linkify.addLinks(rgpdEmailTextView, Linkify.ALL);
        rgpdEmailTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        BetterLinkMovementMethod.linkify(Linkify.ALL, rgpdEmailTextView).setOnLinkClickListener(onLinkClickListener).setOnLinkLongClickListener((textView, url) -> {
            // Touche long sur un lien
            return true;
        });
        rgpdSmsSwitchButton.setOnClickListener(v -> smsAction());
        Linkify.addLinks(rgpdSmsTextView, Linkify.ALL);
        rgpdSmsTextView.setMovementMethod(BetterLinkMovementMethod.getInstance());
        BetterLinkMovementMethod.linkify(Linkify.ALL, rgpdSmsTextView).setOnLinkClickListener(onLinkClickListener).setOnLinkLongClickListener((textView, url) -> {
            // Touche long sur un lien
            return true;
        });


        rgpdValiderButton.setOnClickListener(v -> validerAction());


        reloadDatas();
    }


    /**
     * Loads the three consent texts from configuration keys and renders them as HTML. Then, if a
     * customer is present, it prefills the fields and the switch states from it.
     */
    private void reloadDatas() {
        String mentionText = SSSetupDAO.configuration(context, "_OPTIN_CGV_MENTIONS_TEXT_");
        rgpdMentionTextView.setText(HtmlCompat.fromHtml(mentionText, 0));

        String emailText = SSSetupDAO.configuration(context, "_OPTIN_EMAIL_MENTIONS_TEXT_");
        rgpdEmailTextView.setText(HtmlCompat.fromHtml(emailText, 0));

        String smsText = SSSetupDAO.configuration(context, "_OPTIN_SMS_MENTIONS_TEXT_");
        rgpdSmsTextView.setText(HtmlCompat.fromHtml(smsText, 0));

        // mise a jour de l'affichage des données du client
        if (customer == null) {
            return;
        }

        String firstname = SSJSONUtils.getStringValue(customer, "firstname").trim();
        String lastname = SSJSONUtils.getStringValue(customer, "lastname").trim();
        String birthdate = SSJSONUtils.getStringValue(customer, "birthday").trim();
        String phone = SSJSONUtils.getStringValue(customer, "phone").trim();
        // A flag is true only when the trimmed value is exactly "1"; any other value, including
        // missing, gives false.
        mention = SSJSONUtils.getStringValue(customer, "optin").trim().contentEquals("1");
        email = SSJSONUtils.getStringValue(customer, "mail_alert").trim().contentEquals("1");
        sms = SSJSONUtils.getStringValue(customer, "sms").trim().contentEquals("1");


        rgpdFirstnameEditText.setText(firstname);
        rgpdLastnameEditText.setText(lastname);
        rgpdTelephoneInputLayout.setPhoneNumber(phone);
        // The birthdate is used only in the ten-character yyyy-MM-dd form, and not as the all-zero
        // value. Characters 0 to 3, 5 to 6 and 8 to 9 give year, month and day, and the month is
        // decremented because Calendar months start at 0, so "07" becomes 6. Otherwise calendar is
        // set to 568036800000 ms before now, which is 18 × 365.25 days, and the picker opens
        // there.
        if ((birthdate.length() == 10) && (!birthdate.contentEquals("0000-00-00"))) {
            try {
                String annee = birthdate.substring(0, 4);
                String mois = birthdate.substring(5, 7);
                String jours = birthdate.substring(8, 10);

                calendar.set(Calendar.YEAR, Integer.parseInt(annee));
                // mis a jour du mois à afficher
                calendar.set(Calendar.MONTH, (Integer.parseInt(mois) - 1));
                // Mis a jour du jour à afficher
                calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(jours));
                birthdateSet = true;

                rgpdBirthdateEditText.setText(SSFormatters.string(context, calendar.getTime(), SSFormattersTemplate.dMMMMyyyy));
            } catch (Exception e) {
                // If any part is not numeric, birthdateSet stays false, so the date is neither
                // counted as entered nor saved, though calendar may already hold the parsed year
                // or month.
                Log.d("SSRgpdView", "Error reloadDatas : " + e.getMessage());
            }
        } else {
            // default to 18 years ago
            calendar.setTimeInMillis(System.currentTimeMillis() - 568036800000L);
        }

        // The identity block is hidden only when first name, last name, birthdate and phone are
        // all non-empty and the birthdate is not the all-zero value.
        if ((!firstname.isEmpty()) && (!lastname.isEmpty()) && (!birthdate.isEmpty()) && (!birthdate.contentEquals("0000-00-00")) && (!phone.isEmpty())) {
            rgpdInfosLayout.setVisibility(GONE);
        } else {
            rgpdInfosLayout.setVisibility(VISIBLE);
        }

        // Switch images follow the flags just read, since nothing else repaints them until the
        // user taps.
        rgpdMentionSwitchButton.setImageResource(mention ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
        rgpdEmailSwitchButton.setImageResource(email ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
        rgpdSmsSwitchButton.setImageResource(sms ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }


    /*
        hideKeyboard:
     */
    private void hideKeyboard() {
        // Hides the keyboard from each text field, since any of them may hold focus. The phone
        // edit text is skipped when it is absent.
        SSUtils.hideKeyboard(context, rgpdFirstnameEditText);
        SSUtils.hideKeyboard(context, rgpdLastnameEditText);
        if (rgpdTelephoneInputLayout.getTextInputLayout().getEditText() != null) {
            SSUtils.hideKeyboard(context, rgpdTelephoneInputLayout.getTextInputLayout().getEditText());
        }
    }


    /*
        closeAction:
     */
    private void closeAction() {
        // Passes the customer to the listener as it currently stands, whether or not anything was
        // saved, then hides the popup.
        hideKeyboard();

        if (onRgpdViewListener != null) {
            onRgpdViewListener.customerUpdated(SSRgpdView.this, customer);
        }

        ((BaseActivity)context).hidePopupView();
    }

    /*
        birthdateAction:
     */
    private void birthdateAction() {
        // The picker opens on the calendar's current date. The limit of 315576000000 ms works out
        // to 10 × 365.25 days before now.
        hideKeyboard();
        if (calendar == null) {
            return;
        }

        // Creation d'un boite de dialogue
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.CustomDatePickerDialog, datePickerListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // latest selectable date is 10 years ago
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() - 315576000000L);
        // Attendre l'action utilisateur
        datePickerDialog.show();
    }


    /*
        mentionAction:
     */
    private void mentionAction() {
        // Each switch handler only flips its flag and repaints the image; nothing reaches the
        // customer until validerAction.
        mention = !mention;

        rgpdMentionSwitchButton.setImageResource(mention ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }


    /*
        emailAction:
     */
    private void emailAction() {
        email = !email;

        rgpdEmailSwitchButton.setImageResource(email ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }


    /*
        smsAction:
     */
    private void smsAction() {
        sms = !sms;

        rgpdSmsSwitchButton.setImageResource(sms ? R.drawable.ss_switch_on : R.drawable.ss_switch_off);
    }


    /*
        hasYearsPassed:
     */
    public static boolean hasYearsPassed(Date date, int numberOfYears) {
        // Adds numberOfYears to the date and returns true only if the result is strictly before
        // now. Calendar.add clamps an impossible day, so 29 February plus one year lands on 28
        // February. Because calendar keeps the time of day from when it was created, a birthdate
        // exactly numberOfYears ago today passes only if that time is earlier than now.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);  // set calendar to input date
        calendar.add(Calendar.YEAR, numberOfYears);  // adds numberOfYears years to the input date
        Date futureDate = calendar.getTime();
        Date currentDate = new Date();  // today's date/time

        if (futureDate.before(currentDate)) {
            return true;
        } else {
            return false;
        }
    }

    /*
        UpdateProfilTask:
     */
    private class UpdateProfilTask extends SSAsyncTask {
        /**
         * Starts as the generic retry message and is cleared only on full success, so an empty
         * string means success in onPostExecute.
         */
        private String errorMessage = context.getString(R.string.veuillez_reessayer_ulterieurement);


        /*
            doInBackground:
         */
        @Override
        protected Void doInBackground(Void... params) {
            // ------------------------------------------------------------------- update profil
            try {
                // Posts the edited customer, then fetches it again. customer is replaced only when
                // both responses carry a non-empty id_customer; otherwise the locally edited
                // object is kept and the error message stays.
                JSONObject response = SSWebServices.current(context, customer);

                if ((response != null) && (!SSJSONUtils.getStringValue(response, "id_customer").isEmpty())) {
                    JSONObject updatedCustomer = SSWebServices.customer(context);
                    if ((updatedCustomer != null) && (!SSJSONUtils.getStringValue(updatedCustomer, "id_customer").isEmpty())) {
                        customer = updatedCustomer;
                        errorMessage = "";
                    }
                }
            } catch (Exception e) {
                // error
                Log.d("SSRgpdView", "Error UpdateProfilTask : " + e.getMessage());
            }

            return super.doInBackground(params);
        }

        /*
            onPostExecute:
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // ------------------------------------------------------------------- hide loader
            ((BaseActivity)context).showLoader(false);
            // On failure the alert is shown and the popup stays open, so the user can retry. The
            // listener is called only after success, with the refetched customer.
            if (!errorMessage.isEmpty()) {
                ((BaseActivity)context).showAlertDialog(context.getString(R.string.mise_a_jour_des_donnees_impossible), errorMessage, context.getString(R.string.ok), null);

                return;
            }

            // ------------------------------------------------------------------- synchronisation update
            if (onRgpdViewListener != null) {
                onRgpdViewListener.customerUpdated(SSRgpdView.this, customer);
            }

            // ------------------------------------------------------------------- hide popup view
            ((BaseActivity)context).hidePopupView();
        }
    }

    /*
        validerAction:
     */
    private void validerAction() {
        // Checks run in this order: minimum age first, then, when mandatory, the CGV switch, then
        // the identity fields. The first failing check shows its alert and stops the save.
        hideKeyboard();

        if (calendar != null) {
            // The minimum age comes from configuration and falls back to 18 when the value is
            // missing or not an integer.
            String _MIN_YEAR_FORBIDDEN_ = SSSetupDAO.configuration(context, "_MIN_YEAR_FORBIDDEN_");
            int minAge = 18;
            try {
                minAge = Integer.parseInt(_MIN_YEAR_FORBIDDEN_);
            } catch (Exception ignored) {}
            // This check uses whatever date calendar holds, even when no birthdate was entered.
            // {{0}} in the message is replaced by minAge.
            if (!hasYearsPassed(calendar.getTime(), minAge)) {
                ((BaseActivity)context).showAlertDialog(context.getString(R.string.activation_impossible), context.getString(R.string.vous_devez_avoir_au_moins_x_ans).replace("{{0}}", String.valueOf(minAge)), context.getString(R.string.ok), null);
                return;
            }
        }


        if (mandatory && (!mention)) {
            // ------------------------------------------------------------------- display alert dialog
            ((BaseActivity)context).showAlertDialog(context.getResources().getString(R.string.activation_impossible), context.getResources().getString(R.string.merci_de_valider_les_cgv_et_cgu), context.getResources().getString(R.string.ok), null);
        } else if (mandatory && ((rgpdFirstnameEditText.getText().toString().isEmpty()) || (rgpdLastnameEditText.getText().toString().isEmpty()) || (calendar == null) || (!birthdateSet) || (rgpdTelephoneInputLayout.getPhoneNumber().isEmpty()))) {
            // ------------------------------------------------------------------- display alert dialog
            ((BaseActivity)context).showAlertDialog(context.getResources().getString(R.string.activation_impossible), context.getResources().getString(R.string.tous_les_champs_doivent_etre_renseignes), context.getResources().getString(R.string.ok), null);
        } else {
            // Only non-empty fields overwrite the customer, so a blank field keeps the earlier
            // value when validation is not mandatory. The three flags are always written. Then the
            // loader is shown and UpdateProfilTask is started.
            if (!rgpdFirstnameEditText.getText().toString().isEmpty()) {
                SSJSONUtils.setValue(customer, "firstname", rgpdFirstnameEditText.getText().toString());
            }
            if (!rgpdLastnameEditText.getText().toString().isEmpty()) {
                SSJSONUtils.setValue(customer, "lastname", rgpdLastnameEditText.getText().toString());
            }
            if (!rgpdTelephoneInputLayout.getPhoneNumber().isEmpty()) {
                SSJSONUtils.setValue(customer, "phone", rgpdTelephoneInputLayout.getPhoneNumber());
            }
            if ((calendar != null) && birthdateSet) {
                // Saved in the yyyyMMdd template, the counterpart of the year-month-day string
                // that reloadDatas parses.
                String birthdate = SSFormatters.string(context, calendar.getTime(), SSFormattersTemplate.yyyyMMdd);
                SSJSONUtils.setValue(customer, "birthday", birthdate);
            }

            SSJSONUtils.setValue(customer, "optin", mention ? "1" : "0");
            SSJSONUtils.setValue(customer, "mail_alert", email ? "1" : "0");
            SSJSONUtils.setValue(customer, "sms", sms ? "1" : "0");


            // ------------------------------------------------------------------- show loader
            ((BaseActivity)context).showLoader(true);
            (new UpdateProfilTask()).startTask();
        }
    }

}
