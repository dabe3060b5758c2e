/*
 * Binds delivery addresses, held as JSONObjects, to rows showing a type picto, an alias and a
 * description. Each row is inflated from adapter_livraison once and reused through a ViewHolder
 * tag. initializeViews reads the description, alias, type and selected keys through SSJSONUtils
 * and sets every styled property in both the selected and the unselected branch, so a recycled row
 * keeps nothing from the address it showed before. The type value indexes SSAliasType.values(),
 * which ties stored addresses to the enum's declaration order.
 */
package com.ixdavan.common.adapter.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixdavan.common.R;
import com.ixdavan.common.models.commons.SSAliasType;
import com.ixdavan.common.utils.SSFonts;
import com.ixdavan.common.utils.SSJSONUtils;
import com.ixdavan.common.utils.SSUtils;

import java.util.List;

import org.json.JSONObject;

public class SSLivraisonAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<JSONObject> adresses;

    public SSLivraisonAdapter(Context context, List<JSONObject> adresses) {
        super();

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.adresses = adresses;
    }

    @Override
    public int getCount() {
        return this.adresses.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return this.adresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when there is none to recycle; its holder is then reused
            // through the tag on later calls.
            convertView = this.layoutInflater.inflate(R.layout.adapter_livraison, parent, false);

            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        this.initializeViews(this.getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void initializeViews(JSONObject adresse, ViewHolder holder) {
        //add description
        String description = SSJSONUtils.getStringValue(adresse, "description");
        holder.livraisonDescriptionLabel.setText(description);
        // An empty description hides the label with GONE rather than INVISIBLE, so the label takes
        // no space in the row.
        holder.livraisonDescriptionLabel.setVisibility((description.length() > 0)?View.VISIBLE:View.GONE);

        //add alias
        String alias = SSJSONUtils.getStringValue(adresse, "alias");
        holder.livraisonAliasTextView.setText(alias);
        // The same rule applies to the alias: an empty string removes the text view from the
        // layout.
        holder.livraisonAliasTextView.setVisibility((alias.length() > 0)?View.VISIBLE:View.GONE);

        //change background of type
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A new rounded drawable is built on every bind, with a corner radius of
        // SSUtils.getValueInDP(context, 15); the view it backs is shown only for the selected
        // address.
        gradientDrawable.setColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
        gradientDrawable.setCornerRadius(SSUtils.getValueInDP(this.context, 15));
        holder.livraisonTypeView.setBackgroundDrawable(gradientDrawable);

        //change picto
        int type = SSJSONUtils.getIntValue(adresse, "type");
        // type must lie between 0 and the number of SSAliasType constants minus one, or the array
        // access throws; type 1, for example, maps to the second constant declared.
        SSAliasType aliasType = SSAliasType.values()[type];
        holder.livraisonTypeImageView.setImageDrawable(aliasType.getPicto(this.context));

        // The selected address gets medium-coloured text in the medium font and a white picto
        // shown over the visible coloured badge. Every other address gets half-gray text and
        // picto, and its badge is hidden.
        if (SSJSONUtils.getBooleanValue(adresse, "selected")) {
            holder.livraisonAliasTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_medium));
            holder.livraisonAliasTextView.setTypeface(SSFonts.getHelveticaneueMedium(this.context));
            holder.livraisonTypeImageView.setColorFilter(Color.WHITE);
            holder.livraisonTypeView.setVisibility(View.VISIBLE);
        } else {
            holder.livraisonAliasTextView.setTextColor(ContextCompat.getColor(this.context, R.color.ss_color_half_gray));
            holder.livraisonAliasTextView.setTypeface(SSFonts.getHelveticaneue(this.context));
            holder.livraisonTypeImageView.setColorFilter(ContextCompat.getColor(this.context, R.color.ss_color_half_gray));
            holder.livraisonTypeView.setVisibility(View.GONE);
        }
    }

    protected class ViewHolder {
        private View livraisonTypeView;
        private ImageView livraisonTypeImageView;
        private TextView livraisonAliasTextView;
        private TextView livraisonDescriptionLabel;

        public ViewHolder(View rootLayout) {
            this.livraisonTypeView = rootLayout.findViewById(R.id.livraisonTypeView);
            this.livraisonTypeImageView = rootLayout.findViewById(R.id.livraisonTypeImageView);
            this.livraisonAliasTextView = rootLayout.findViewById(R.id.livraisonAliasTextView);
            this.livraisonDescriptionLabel = rootLayout.findViewById(R.id.livraisonDescriptionLabel);
        }
    }
}
