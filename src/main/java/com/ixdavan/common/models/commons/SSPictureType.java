package com.ixdavan.common.models.commons;

/**
 * The kinds of pictures that the image server serves: each has its size name (suffix) and its file type.
 */
public enum SSPictureType {
    actualiteBackground,
    banniere1Row,
    banniere2Rows,
    categorieBanner,
    categorieListe,
    consommable,
    paiement,
    produitFiche,
    produitListe,
    splashscreen;

    /**
     * The size name of the picture in its URL, e.g. "produit_liste".
     */
    public String suffix() {
        switch (this) {
            case actualiteBackground: return "actualite_background";
            case banniere1Row: return "banniere_1_row";
            case banniere2Rows: return "banniere_2_rows";
            case categorieBanner: return "categorie_banner";
            case categorieListe: return "categorie_liste";
            case consommable: return "consommable";
            case paiement: return "paiement";
            case produitFiche: return "produit_fiche";
            case produitListe: return "produit_liste";
            default: return "splashscreen";
        }
    }

    /**
     * Product, consumable and payment pictures are cut out (png); the others are photos (jpg).
     */
    public String extension() {
        switch (this) {
            case consommable:
            case paiement:
            case produitFiche:
            case produitListe:
                return "png";
            default:
                return "jpg";
        }
    }
}
