/*
 * Builds a product picture from a background image plus accompaniment products drawn into named
 * slots. loadProduit sets the background for the main product. addSubProduit and removeSubProduit
 * update the usedPositions map, which links a slot name to a product, and then call
 * refreshDisplay, which rebuilds every slot image from that map. Slot geometry is defined on an
 * 800-unit square and scaled to the width of the content layout, which construct forces into a
 * centred square once it has been laid out. Slot images are cut from the product picture (some are
 * also rotated), cached as PNG files in the app cache directory and reused on later refreshes;
 * tapping one reports its product through OnCustomBoxViewListener.
 */
package com.ixdavan.common.view.carte.custombox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ixdavan.common.R;
import com.ixdavan.common.models.carte.SSAccompagnement;
import com.ixdavan.common.models.carte.SSProduit;
import com.ixdavan.common.models.commons.SSPictureType;
import com.ixdavan.common.utils.SSUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class SSCustomBoxView extends LinearLayout {
    /**
     * Liste des positions des produits
     */
    private final Map<String, SSProduit> usedPositions = new HashMap<>();

    /**
     * Produit affiché
     */
    private SSProduit produit;

    /*
     * Listener de la vue
     */
    private OnCustomBoxViewListener onCustomBoxViewListener;

    /**
     * Contexte
     */
    private final Context context;

    /**
     * Image de fond de la CustomBox
     */
    private ImageView customBoxBackgroundImageView;

    /**
     * Layout contenant les produits
     */
    private RelativeLayout customBoxContentLayout;

    /**
     * Auditeur d'événement sur la vue
     */
    public interface OnCustomBoxViewListener {
        /**
         * Receives this view and the product whose slot image was tapped. A product in slot F or G
         * has two image views, and tapping either one reports the same product.
         */
        void productSelected(SSCustomBoxView sender, SSProduit produit);
    }

    /**
     * Constructeur de la classe
     *
     * @param context
     */
    public SSCustomBoxView(Context context) {
        super(context);
        this.context = context;
        construct();
    }

    /**
     * Constructeur de la classe
     *
     * @param context
     * @param attrs
     */
    public SSCustomBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        construct();
    }

    /**
     * Constructeur de la classe
     *
     * @param context
     * @param attrs
     * @param defStyleAttr
     */
    public SSCustomBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        construct();
    }

    /**
     * Définit le listener d'événements sur la vue
     *
     * @param onCustomBoxViewListener
     */
    public void setOnCustomBoxViewListener(OnCustomBoxViewListener onCustomBoxViewListener) {
        this.onCustomBoxViewListener = onCustomBoxViewListener;
    }

    /**
     * Construit la vue
     */
    private void construct() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) return;

        View view = inflater.inflate(R.layout.view_custom_box, this, true);
        customBoxBackgroundImageView = view.findViewById(R.id.customBoxBackgroundImageView);
        customBoxContentLayout = view.findViewById(R.id.customBoxContentLayout);
        // The size is read inside post because the view has no measured width or height while the
        // constructor runs. The smaller of this view's width and height becomes the side of a
        // square content area, centred in the parent (-1 is RelativeLayout.TRUE). For example, a
        // 1080 by 700 view gets a 700 by 700 content area, and all slot geometry scales from that
        // width.
        customBoxContentLayout.post(() -> {
            int size = getWidth();
            if (getHeight() < getWidth()) {
                size = getHeight();
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            customBoxContentLayout.setLayoutParams(params);
        });
    }

    /**
     * Constantes de positionnement des sushis
     */
    private static final int BASE_SIZE = 800;
    /**
     * X and Y are slot centres on an 800 by 800 grid, WIDTH and HEIGHT are slot sizes on that
     * grid, and Z sets the stacking order. F has two centres, left and right (178 and 622), on one
     * y. G has two centres, top and bottom (160 and 640), on one x. Each pair shares a single Z
     * value. C has the highest Z, 9, so it draws above every other slot.
     */
    private static final int POSITION_X_A = 248;
    private static final int POSITION_Y_A = 200;
    private static final int POSITION_WIDTH_A = 276;
    private static final int POSITION_HEIGHT_A = 184;
    private static final int POSITION_Z_A = 1;
    private static final int POSITION_X_B = 552;
    private static final int POSITION_Y_B = 200;
    private static final int POSITION_WIDTH_B = 276;
    private static final int POSITION_HEIGHT_B = 184;
    private static final int POSITION_Z_B = 2;
    private static final int POSITION_X_C = 400;
    private static final int POSITION_Y_C = 400;
    private static final int POSITION_WIDTH_C = 184;
    private static final int POSITION_HEIGHT_C = 276;
    private static final int POSITION_Z_C = 9;
    private static final int POSITION_X_D = 248;
    private static final int POSITION_Y_D = 600;
    private static final int POSITION_WIDTH_D = 276;
    private static final int POSITION_HEIGHT_D = 184;
    private static final int POSITION_Z_D = 3;
    private static final int POSITION_X_E = 552;
    private static final int POSITION_Y_E = 600;
    private static final int POSITION_WIDTH_E = 276;
    private static final int POSITION_HEIGHT_E = 184;
    private static final int POSITION_Z_E = 4;
    private static final int POSITION_X_F1 = 178;
    private static final int POSITION_Y_F1 = 400;
    private static final int POSITION_WIDTH_F1 = 92;
    private static final int POSITION_HEIGHT_F1 = 276;
    private static final int POSITION_Z_F = 5;
    private static final int POSITION_X_F2 = 622;
    private static final int POSITION_Y_F2 = 400;
    private static final int POSITION_WIDTH_F2 = 92;
    private static final int POSITION_HEIGHT_F2 = 276;
    private static final int POSITION_X_G1 = 400;
    private static final int POSITION_Y_G1 = 160;
    private static final int POSITION_WIDTH_G1 = 92;
    private static final int POSITION_HEIGHT_G1 = 276;
    private static final int POSITION_Z_G = 8;
    private static final int POSITION_X_G2 = 400;
    private static final int POSITION_Y_G2 = 640;
    private static final int POSITION_WIDTH_G2 = 92;
    private static final int POSITION_HEIGHT_G2 = 276;
    private static final int POSITION_X_H = 268;
    private static final int POSITION_Y_H = 400;
    private static final int POSITION_WIDTH_H = 184;
    private static final int POSITION_HEIGHT_H = 276;
    private static final int POSITION_Z_H = 7;
    private static final int POSITION_X_I = 532;
    private static final int POSITION_Y_I = 400;
    private static final int POSITION_WIDTH_I = 184;
    private static final int POSITION_HEIGHT_I = 276;
    private static final int POSITION_Z_I = 6;

    /**
     * Récupère la prochaine position potentiel pour un afficher le produit
     *
     * @param accompagnement
     * @return
     */
    private String getNextPosition(SSAccompagnement accompagnement) {
        // Returns the first slot, in the accompaniment's own order, that has no entry in
        // usedPositions. It returns "" when every slot is taken, and callers treat "" as full. For
        // example, positions [A, B, C] with A occupied give B.
        for (String position : accompagnement.getPositions()) {
            if (usedPositions.get(position) == null) {
                return position;
            }
        }
        return "";
    }

    /**
     * Supprime un produit d'une position
     *
     * @param produit
     * @param accompagnement
     */
    private void removeProduct(SSProduit produit, SSAccompagnement accompagnement) {
        // Walks the accompaniment's slots from last to first and frees only the first slot whose
        // product id matches. If the same product fills A and then B, removing it frees B, the
        // slot most recently filled under getNextPosition's order. Nothing changes if no slot
        // holds the product.
        for (int i = accompagnement.getPositions().size()-1;i >= 0; i--) {
            String position = accompagnement.getPositions().get(i);
            SSProduit value = usedPositions.get(position);
            if (value != null) {
                if (value.getIdProduit() == produit.getIdProduit()) {
                    usedPositions.remove(position);
                    break;
                }
            }
        }
    }

    /**
     * Retourne des paramètres de layout correspondant à la position choisie
     *
     * @param position
     * @param part
     * @return
     */
    private RelativeLayout.LayoutParams getLayoutParamsFromPosition(String position, int part) {
        int x, y, width, height;

        // position A
        if (position.contentEquals("A")) {
            x = POSITION_X_A;
            y = POSITION_Y_A;
            width = POSITION_WIDTH_A;
            height = POSITION_HEIGHT_A;
        // position B
        } else if (position.contentEquals("B")) {
            x = POSITION_X_B;
            y = POSITION_Y_B;
            width = POSITION_WIDTH_B;
            height = POSITION_HEIGHT_B;
        // position C
        } else if (position.contentEquals("C")) {
            x = POSITION_X_C;
            y = POSITION_Y_C;
            width = POSITION_WIDTH_C;
            height = POSITION_HEIGHT_C;
        // position D
        } else if (position.contentEquals("D")) {
            x = POSITION_X_D;
            y = POSITION_Y_D;
            width = POSITION_WIDTH_D;
            height = POSITION_HEIGHT_D;
        // position E
        } else if (position.contentEquals("E")) {
            x = POSITION_X_E;
            y = POSITION_Y_E;
            width = POSITION_WIDTH_E;
            height = POSITION_HEIGHT_E;
        // position F
        } else if (position.contentEquals("F")) {
            // part chooses which copy of a two-copy slot is placed. In F, part 0 is the left copy
            // and part 1 the right; in G, part 0 is the top copy and part 1 the bottom. Other
            // slots ignore part.
            x = part == 0 ? POSITION_X_F1 : POSITION_X_F2;
            y = POSITION_Y_F1;
            width = POSITION_WIDTH_F1;
            height = POSITION_HEIGHT_F1;
        // position G
        } else if (position.contentEquals("G")) {
            x = POSITION_X_G1;
            y = part == 0 ? POSITION_Y_G1 : POSITION_Y_G2;
            width = POSITION_WIDTH_G1;
            height = POSITION_HEIGHT_G1;
        // position H
        } else if (position.contentEquals("H")) {
            x = POSITION_X_H;
            y = POSITION_Y_H;
            width = POSITION_WIDTH_H;
            height = POSITION_HEIGHT_H;
        // position I
        } else if (position.contentEquals("I")) {
            x = POSITION_X_I;
            y = POSITION_Y_I;
            width = POSITION_WIDTH_I;
            height = POSITION_HEIGHT_I;
        // position inconnue
        } else {
            // An unrecognised slot name reuses the geometry of A.
            x = POSITION_X_A;
            y = POSITION_Y_A;
            width = POSITION_WIDTH_A;
            height = POSITION_HEIGHT_A;
        }

        // Both dimensions scale from the content width alone, because construct makes the content
        // square; integer division truncates. Example with a 400 px width and slot A: width
        // 400*276/800 = 138, height 400*184/800 = 92, left margin 248*400/800 - 138/2 = 55, top
        // margin 200*400/800 - 92/2 = 54. The image centre therefore lands at (124, 100). While
        // the layout is still unmeasured, its width is 0 and every value here is 0.
        int personalizeWidth = customBoxContentLayout.getWidth();
        width = personalizeWidth * width / BASE_SIZE;
        height = personalizeWidth * height / BASE_SIZE;

        x = x * personalizeWidth / BASE_SIZE - width / 2;
        y = y * personalizeWidth / BASE_SIZE - height / 2;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        return params;
    }

    /**
     * Retourne l'index z (superposition des vues) à partir d'une position
     *
     * @param position
     * @return
     */
    private float getZIndexFromPosition(String position) {
        // position A
        if (position.contentEquals("A")) {
            // These values are applied with setZ in refreshDisplay, so higher numbers draw on top
            // whatever order the views are added in. An unrecognised name falls back to A's value
            // of 1.
            return POSITION_Z_A;
        // position B
        } else if (position.contentEquals("B")) {
            return POSITION_Z_B;
        // position C
        } else if (position.contentEquals("C")) {
            return POSITION_Z_C;
        // position D
        } else if (position.contentEquals("D")) {
            return POSITION_Z_D;
        // position E
        } else if (position.contentEquals("E")) {
            return POSITION_Z_E;
        // position F
        } else if (position.contentEquals("F")) {
            return POSITION_Z_F;
        // position G
        } else if (position.contentEquals("G")) {
            return POSITION_Z_G;
        // position H
        } else if (position.contentEquals("H")) {
            return POSITION_Z_H;
        // position I
        } else if (position.contentEquals("I")) {
            return POSITION_Z_I;
        // position inconnue
        } else {
            return POSITION_Z_A;
        }
    }

    /**
     * Charge le produit et l'affiche
     *
     * @param produit
     */
    public void loadProduit(SSProduit produit) {
        // A null product is ignored and the previous one stays. Only the background is reloaded
        // here; slot images are not redrawn until refreshDisplay runs. A null or empty picture URL
        // clears the background.
        if (produit == null) return;
        this.produit = produit;

        // charge l'image de fond
        String imageURL = this.produit.pictureURL(this.context, SSPictureType.produitFiche, this.produit.getCustomPicture());
        if (imageURL != null && imageURL.length() > 0) {
            Glide.with(this.context).load(imageURL).fitCenter().into(customBoxBackgroundImageView);
        } else {
            customBoxBackgroundImageView.setImageDrawable(null);
        }
    }

    /**
     * Rafraichi la CustomBox
     */
    public void refreshDisplay() {
        // Until loadProduit has stored a product, nothing is drawn. Changes to usedPositions are
        // still kept and appear on the first refresh after a product is loaded.
        if (this.produit == null) {
            return;
        }

        // vide le layout contenant les produits d'accompagnement
        customBoxContentLayout.removeAllViews();

        // ajoute tous les produits d'accompagnement à leur position
        for (String position : usedPositions.keySet()) {
            // Every refresh removes and recreates all slot views. HashMap iteration order is
            // unspecified, so stacking depends on the setZ call below and not on the order views
            // are added.
            SSProduit produitPart = usedPositions.get(position);
            if (produitPart != null) {
                int count = 1;
                // F and G each produce two image views, one per part, showing the same product.
                if (position.contentEquals("F") || position.contentEquals("G")) {
                    count = 2;
                }
                for (int part = 0; part < count; part++) {

                    ImageView produitImageView = new ImageView(this.context);
                    produitImageView.setLayoutParams(getLayoutParamsFromPosition(position, part));
                    // The product is stored on the view so the click handler reads it back from
                    // whichever view was tapped.
                    produitImageView.setTag(produitPart);
                    produitImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    produitImageView.setZ(getZIndexFromPosition(position));
                    produitImageView.setOnClickListener(view -> {
                        Object obj = view.getTag();
                        if (obj instanceof SSProduit) {
                            SSProduit selectedProduit = (SSProduit)obj;
                            if (onCustomBoxViewListener != null) {
                                onCustomBoxViewListener.productSelected(this, selectedProduit);
                            }
                        }
                    });
                    String croppedPrefix = "product_image_crossselling_cropped_";
                    if (position.contentEquals("F") || position.contentEquals("G")) {
                        croppedPrefix = croppedPrefix + "left_";
                    } else {
                        croppedPrefix = croppedPrefix + "right_";
                    }
                    if (position.contentEquals("A") || position.contentEquals("B") ||
                            position.contentEquals("D") || position.contentEquals("E")) {
                        croppedPrefix = croppedPrefix + "rotated_";
                    }
                    croppedPrefix = croppedPrefix + produitPart.getIdProduit() + ".png";

                    File croppedFile = new File(context.getCacheDir(), croppedPrefix);
                    // decodeFile returns null when the cached file is absent or unreadable, which
                    // sends this slot down the download path.
                    Bitmap bitmap = BitmapFactory.decodeFile(croppedFile.getAbsolutePath(), new BitmapFactory.Options());
                    if (bitmap != null) {
                        produitImageView.setImageBitmap(bitmap);

                    } else {
                        // Glide loads the full picture asynchronously. The empty image view is
                        // still added below right away and receives its bitmap when the load
                        // completes.
                        String imageURL = produitPart.pictureURL(this.context, SSPictureType.produitFiche, produitPart.getCustomPicture());
                        Glide.with(this.context).load(imageURL).into(new CustomTarget<Drawable>() {

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                // Only BitmapDrawable results are cropped and shown; any other
                                // drawable type leaves the slot image empty.
                                if (resource instanceof BitmapDrawable) {
                                    BitmapDrawable resourceBitmapDrawable = (BitmapDrawable)resource;
                                    Bitmap bitmap = resourceBitmapDrawable.getBitmap();
                                    if (bitmap != null) {

                                        int x = 0;
                                        int width = 0;
                                        boolean rotate = false;

                                        // image de gauche
                                        if (position.contentEquals("F") || position.contentEquals("G")) {
                                            // F and G keep the left third of the picture, and
                                            // every other slot keeps the remaining two-thirds. For
                                            // a 300 px wide picture, F and G keep columns 0 to 99
                                            // (width 100), while other slots start at column 100
                                            // with width 200.
                                            width = bitmap.getWidth() / 3;
                                            // image de droite
                                        } else {
                                            x = bitmap.getWidth() / 3;
                                            width = bitmap.getWidth() - bitmap.getWidth() / 3;
                                            if (position.contentEquals("A") || position.contentEquals("B") ||
                                                position.contentEquals("D") || position.contentEquals("E")) {
                                                rotate = true;
                                            }
                                        }
                                        bitmap = Bitmap.createBitmap(bitmap, x, 0, width, bitmap.getHeight());
                                        if (rotate) {
                                            Matrix matrix = new Matrix();
                                            // Only A, B, D and E are rotated by 90 degrees; these
                                            // are the slots whose size is wider than tall (276 by
                                            // 184).
                                            matrix.postRotate(90);
                                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        }
                                        if (bitmap != null) {
                                            // The result is written as PNG so the next refresh
                                            // finds it through decodeFile. A write failure is only
                                            // logged, the bitmap is still shown, and a later
                                            // refresh downloads the picture again.
                                            try (FileOutputStream out = new FileOutputStream(croppedFile)) {
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                                            } catch (Exception e) {
                                                SSUtils.log("BaseActivity", "Error BackgroundUpdateTask : " + e.getMessage());
                                            }
                                        }
                                        produitImageView.setImageBitmap(bitmap);
                                    }
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                                // When Glide clears the loaded resource, the view shows the
                                // placeholder it supplies in its place.
                                produitImageView.setImageDrawable(placeholder);
                            }
                        });
                    }
                    // ajoute la vue
                    customBoxContentLayout.addView(produitImageView);
                }
            }
        }
    }

    /**
     * Supprime une instance d'un produit de la CustomBox
     *
     * @param produit
     * @param accompagnement
     */
    public void removeSubProduit(SSProduit produit, SSAccompagnement accompagnement) {
        // A null product is ignored. Otherwise the view is redrawn even when no slot held the
        // product.
        if (produit == null) return;

        // supprime le produit
        removeProduct(produit, accompagnement);

        // rafraichi l'affichage
        refreshDisplay();
    }

    /**
     * Ajoute une instance d'un produit à la CustomBox
     *
     * @param produit
     * @param accompagnement
     */
    public void addSubProduit(SSProduit produit, SSAccompagnement accompagnement) {
        // The same product may be added several times, taking a further slot each time. When
        // getNextPosition reports no free slot, nothing is stored and no refresh happens.
        if (produit == null) return;

        // ajoute le produit dans la prochaine position disponible
        String position = getNextPosition(accompagnement);
        if (position.length() > 0) {
            usedPositions.put(position, produit);

            // rafraichi l'affichage
            refreshDisplay();
        }
    }

    /**
     * Réinitialise la CustomBox
     */
    public void clear() {
        // vide les positions occupées
        usedPositions.clear();

        // rafraichi l'affichage
        refreshDisplay();
    }
}
