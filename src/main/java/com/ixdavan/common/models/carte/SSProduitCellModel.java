package com.ixdavan.common.models.carte;

import com.ixdavan.common.models.cms.SSBanniere;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a category's product list: either a product or a banner.
 */
public class SSProduitCellModel {

    private SSProduit produit;
    private SSBanniere banniere;

    public SSProduitCellModel(SSProduit produit) {
        this.produit = produit;
    }

    public SSProduitCellModel(SSBanniere banniere) {
        this.banniere = banniere;
    }

    public SSProduit getProduit() {
        return produit;
    }

    public SSBanniere getBanniere() {
        return banniere;
    }

    /**
     * One product row per product, in order.
     */
    public static List<SSProduitCellModel> getProduitCells(List<SSProduit> produits) {
        List<SSProduitCellModel> cells = new ArrayList<>();
        for (SSProduit produit : produits) {
            cells.add(new SSProduitCellModel(produit));
        }
        return cells;
    }

    /**
     * The row of the product with produit's id, or -1.
     */
    public static int indexOf(List<SSProduitCellModel> cells, SSProduit produit) {
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i).getProduit() != null && cells.get(i).getProduit().getIdProduit() == produit.getIdProduit()) {
                return i;
            }
        }
        return -1;
    }
}
