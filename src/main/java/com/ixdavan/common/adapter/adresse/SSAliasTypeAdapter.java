/*
 * Binds a list of SSAliasType values to rows of a list widget, each row showing the type's picto
 * and text. getView inflates adapter_alias_type only when no recycled row is given, keeping its
 * two child views in a ViewHolder stored as the row's tag, and initializeViews then repaints every
 * row from scratch. The row whose value equals the one passed to setSelectedAlias is tinted
 * ss_color_medium and all others ss_color_gray.
 */
package com.ixdavan.common.adapter.adresse;

import android.content.Context;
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

import java.util.List;

public class SSAliasTypeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<SSAliasType> aliases;
    private SSAliasType selectedAlias;

    /**
     * Only stores the value; visible rows keep their old colours until the list asks for views
     * again, for example after notifyDataSetChanged.
     */
    public void setSelectedAlias(SSAliasType selectedAlias) {
        this.selectedAlias = selectedAlias;
    }

    public SSAliasTypeAdapter(Context context, List<SSAliasType> aliases) {
        super();

        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.aliases = aliases;
    }

    @Override
    public int getCount() {
        return this.aliases.size();
    }

    @Override
    public SSAliasType getItem(int position) {
        return this.aliases.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id names a row slot rather than a particular alias.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to recycle; otherwise the holder tagged here on
        // an earlier call is reused, and the cast below relies on every row having come through
        // this branch.
        if (convertView == null) {
            convertView = this.layoutInflater.inflate(R.layout.adapter_alias_type, null);

            ViewHolder holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        this.initializeViews(this.getItem(position), (ViewHolder) convertView.getTag());
        return convertView;
    }

    private void initializeViews(SSAliasType alias, final ViewHolder holder) {
        //setting picto
        holder.aliasTypePictoImageView.setImageDrawable(alias.getPicto(this.context));
        // The comparison is by reference, which matches constants because SSAliasType is an enum
        // with one instance per constant; a null selection matches no row.
        holder.aliasTypePictoImageView.setColorFilter(ContextCompat.getColor(this.context, (alias == this.selectedAlias)?R.color.ss_color_medium:R.color.ss_color_gray));

        //Setting text
        holder.aliasTextView.setTypeface(SSFonts.getHelveticaneue(this.context));
        // Picto tint and text colour are both set on every bind, so a recycled row never keeps the
        // highlight of the item it showed before.
        holder.aliasTextView.setTextColor(ContextCompat.getColor(this.context, (alias == this.selectedAlias)?R.color.ss_color_medium:R.color.ss_color_gray));
        holder.aliasTextView.setText(alias.getText(this.context));
    }

    protected class ViewHolder {
        private ImageView aliasTypePictoImageView;
        private TextView aliasTextView;

        public ViewHolder(View rootLayout) {
            this.aliasTypePictoImageView = rootLayout.findViewById(R.id.aliasTypePictoImageView);
            this.aliasTextView = rootLayout.findViewById(R.id.aliasTextView);
        }
    }
}
