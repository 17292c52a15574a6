/*
 * Holds one stock record with two quantity and unit pairs, plus a selection flag, all set through
 * plain accessors. The two formatting helpers build display text from the quantities and their
 * units. toString covers only the code, description and first quantity.
 */
package com.ralrefen.dincerstok;

public class StockItem {
    private String skuKodu;
    private String skuTanimi;
    private String adres;
    private double miktar;
    private String siniflandirmaKodu;
    private String skt;
    private String grupKodu;
    private String tip;
    private String girisTarihi;
    private String birim;
    private double miktar2;
    private String birim2;
    private boolean isSelected;

    public String getSkuKodu() {
        return skuKodu;
    }

    public void setSkuKodu(String skuKodu) {
        this.skuKodu = skuKodu;
    }

    public String getSkuTanimi() {
        return skuTanimi;
    }

    public void setSkuTanimi(String skuTanimi) {
        this.skuTanimi = skuTanimi;
    }

    public String getAdres() {
        return adres;
    }

    public void setAdres(String adres) {
        this.adres = adres;
    }

    public double getMiktar() {
        return miktar;
    }

    public void setMiktar(double miktar) {
        this.miktar = miktar;
    }

    public String getSiniflandirmaKodu() {
        return siniflandirmaKodu;
    }

    public void setSiniflandirmaKodu(String siniflandirmaKodu) {
        this.siniflandirmaKodu = siniflandirmaKodu;
    }

    public String getSkt() {
        return skt;
    }

    public void setSkt(String skt) {
        this.skt = skt;
    }

    public String getGrupKodu() {
        return grupKodu;
    }

    public void setGrupKodu(String grupKodu) {
        this.grupKodu = grupKodu;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getGirisTarihi() {
        return girisTarihi;
    }

    public void setGirisTarihi(String girisTarihi) {
        this.girisTarihi = girisTarihi;
    }

    public String getBirim() {
        return birim;
    }

    public void setBirim(String birim) {
        this.birim = birim;
    }

    public double getMiktar2() {
        return miktar2;
    }

    public void setMiktar2(double miktar2) {
        this.miktar2 = miktar2;
    }

    public String getBirim2() {
        return birim2;
    }

    public void setBirim2(String birim2) {
        this.birim2 = birim2;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    // Helper method to format quantity
    public String getFormattedMiktar() {
        // Whole numbers drop the ".0": 12.0 with birim "adet" gives "12 adet" and 2.5 gives "2.5
        // adet". A null unit still leaves the separating space, as in "12 ".
        String formattedMiktar = miktar % 1 == 0 ?
                String.valueOf((int) miktar) : String.valueOf(miktar);
        return formattedMiktar + " " + (birim != null ? birim : "");
    }

    // Helper method to format second quantity
    public String getFormattedMiktar2() {
        // Zero or a negative second quantity is treated as absent and shows "-"; otherwise it is
        // formatted like the first quantity, for example 3.0 with "koli" gives "3 koli".
        if (miktar2 > 0) {
            String formattedMiktar2 = miktar2 % 1 == 0 ?
                    String.valueOf((int) miktar2) : String.valueOf(miktar2);
            return formattedMiktar2 + " " + (birim2 != null ? birim2 : "");
        }
        return "-";
    }

    @Override
    public String toString() {
        return "StockItem{" +
                "skuKodu='" + skuKodu + '\'' +
                ", skuTanimi='" + skuTanimi + '\'' +
                ", miktar=" + miktar +
                '}';
    }
}
