/*
 * Holds one line of a cycle count: the stock record's identifiers, the system quantity and unit,
 * the counted quantity, the difference, who counted it, and a shortage figure. Plain getters and
 * setters carry the data. The helper methods turn the nullable Double quantities into display
 * text, with no decimals for whole values and two otherwise. They also pick ARGB colors for the
 * difference and for the counted status. tabanSayisi can only be changed through its setter, which
 * keeps the hasTabanSayisi flag in step. The difference is stored as given and is not computed
 * here.
 */
package com.ralrefen.dincerstok;

import android.graphics.Color;

/**
 * Döngüsel Sayım Kalem Model Sınıfı
 */
public class CycleCountItem {
    private int id;
    private int sessionId;
    private String siniflandirmaKodu;
    private String grupKodu;
    private String barkod;
    private String skuKodu;
    private String skuTanimi;
    private String tip;
    private String girisTarihi;
    private String skt;
    /**
     * Nullable. Null means unknown, and the formatter shows it as "-".
     */
    private Double sistemMiktari;
    private String birim;
    private Double miktar2;
    private String birim2;
    private String adres;
    
    // Eksik Analizi için
    private Double eksikSayisi;

    // Sayım bilgileri
    private Double sayimMiktari;
    /**
     * Only setTabanSayisi writes this field, so hasTabanSayisi always matches it.
     */
    private Integer tabanSayisi;
    /**
     * True only when tabanSayisi is positive.
     */
    private boolean hasTabanSayisi; // Taban sayısı var mı?
    /**
     * Set from outside. Nothing in this class derives it from sayimMiktari and sistemMiktari.
     */
    private Double fark;
    private String notes;
    private String countedByName;
    private String countedAt;
    /**
     * False until setCounted(true) is called.
     */
    private boolean isCounted; // Sayıldı mı?

    // Helper methods - Model gösterimi için

    /**
     * Taban sayısını set et ve flag güncelle
     */
    public void setTabanSayisi(Integer tabanSayisi) {
        // Example: null or 0 gives false, and 5 gives true. A negative value also gives false.
        this.tabanSayisi = tabanSayisi;
        this.hasTabanSayisi = tabanSayisi != null && tabanSayisi > 0;
    }

    /**
     * Sistem Miktari'ni doğru formatta göster (2.00 → 2, 2.5 → 2.50)
     */
    public String getFormattedSistemMiktari() {
        // Example: 2.0 with unit kg gives "2 kg", and 2.5 gives "2.50 kg". A null unit leaves a
        // trailing space, as in "2 ". The %.2f separator follows the default locale.
        if (sistemMiktari != null) {
            // Compares the unboxed value with itself truncated toward zero. Only values with no
            // fractional part take the %d branch.
            if (sistemMiktari == (long)sistemMiktari.doubleValue()) {
                return String.format("%d %s", sistemMiktari.longValue(), birim != null ? birim : "");
            } else {
                return String.format("%.2f %s", sistemMiktari, birim != null ? birim : "");
            }
        }
        return "-";
    }

    /**
     * Sayım Miktari'ni doğru formatta göster
     */
    public String getFormattedSayimMiktari() {
        // Uses the same rules as the system quantity, with the same unit field.
        if (sayimMiktari != null) {
            if (sayimMiktari == (long)sayimMiktari.doubleValue()) {
                return String.format("%d %s", sayimMiktari.longValue(), birim != null ? birim : "");
            } else {
                return String.format("%.2f %s", sayimMiktari, birim != null ? birim : "");
            }
        }
        return "-";
    }

    /**
     * Eksik Sayısını doğru formatta göster
     */
    public String getFormattedEksikSayisi() {
        // No unit is added. Example: 4.0 gives "4", and 0.25 gives "0.25".
        if (eksikSayisi != null) {
            if (eksikSayisi == (long)eksikSayisi.doubleValue()) {
                return String.valueOf(eksikSayisi.longValue());
            } else {
                return String.format("%.2f", eksikSayisi);
            }
        }
        return "-";
    }

    /**
     * Fark değerini formatla
     */
    public String getFarkText() {
        if (fark == null) return "-";
        
        // Only a positive value gets "+". A negative value already carries its minus sign, and
        // zero gets neither. Example: 3.0 gives "+3", -1.5 gives "-1.50" and 0.0 gives "0".
        String prefix = fark > 0 ? "+" : "";
        if (fark == (long)fark.doubleValue()) {
            return prefix + String.valueOf(fark.longValue());
        } else {
            return prefix + String.format("%.2f", fark);
        }
    }
    
    /**
     * Fark için renk kodu (UI'da kullanmak için)
     */
    public int getFarkColor() {
        // Returns packed ARGB ints from Color.parseColor, not resource ids, so callers pass them
        // to setTextColor directly.
        if (fark == null) return Color.parseColor("#757575"); // Gri
        if (fark > 0) return Color.parseColor("#4CAF50"); // Yeşil - Fazla
        if (fark < 0) return Color.parseColor("#F44336"); // Kırmızı - Eksik
        return Color.parseColor("#2196F3"); // Mavi - Sıfır
    }
    
    /**
     * Sayılma durumu için badge rengi
     */
    public int getStatusBadgeColor() {
        // Depends only on the counted flag, not on whether a counted amount is present.
        return isCounted ? Color.parseColor("#4CAF50") : Color.parseColor("#FF9800");
    }
    
    /**
     * Sayılma durumu metni
     */
    public String getStatusBadgeText() {
        return isCounted ? "Sayıldı" : "Bekliyor";
    }
    
    /**
     * Lists only identity, quantity, difference and count-state fields. The remaining fields are
     * left out of the string.
     */
    @Override
    public String toString() {
        return "CycleCountItem{" +
                "id=" + id +
                ", skuKodu='" + skuKodu + '\'' +
                ", sistemMiktari=" + sistemMiktari +
                ", sayimMiktari=" + sayimMiktari +
                ", fark=" + fark +
                ", isCounted=" + isCounted +
                ", tabanSayisi=" + tabanSayisi +
                '}';
    }

    // Getter ve Setter metodları
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getSessionId() { return sessionId; }
    public void setSessionId(int sessionId) { this.sessionId = sessionId; }

    public String getSiniflandirmaKodu() { return siniflandirmaKodu; }
    public void setSiniflandirmaKodu(String siniflandirmaKodu) { this.siniflandirmaKodu = siniflandirmaKodu; }

    public String getGrupKodu() { return grupKodu; }
    public void setGrupKodu(String grupKodu) { this.grupKodu = grupKodu; }

    public String getBarkod() { return barkod; }
    public void setBarkod(String barkod) { this.barkod = barkod; }

    public String getSkuKodu() { return skuKodu; }
    public void setSkuKodu(String skuKodu) { this.skuKodu = skuKodu; }

    public String getSkuTanimi() { return skuTanimi; }
    public void setSkuTanimi(String skuTanimi) { this.skuTanimi = skuTanimi; }

    public String getTip() { return tip; }
    public void setTip(String tip) { this.tip = tip; }

    public String getGirisTarihi() { return girisTarihi; }
    public void setGirisTarihi(String girisTarihi) { this.girisTarihi = girisTarihi; }

    public String getSkt() { return skt; }
    public void setSkt(String skt) { this.skt = skt; }

    public Double getSistemMiktari() { return sistemMiktari; }
    public void setSistemMiktari(Double sistemMiktari) { this.sistemMiktari = sistemMiktari; }

    public String getBirim() { return birim; }
    public void setBirim(String birim) { this.birim = birim; }

    public Double getMiktar2() { return miktar2; }
    public void setMiktar2(Double miktar2) { this.miktar2 = miktar2; }

    public String getBirim2() { return birim2; }
    public void setBirim2(String birim2) { this.birim2 = birim2; }

    public String getAdres() { return adres; }
    public void setAdres(String adres) { this.adres = adres; }

    public Double getEksikSayisi() { return eksikSayisi; }
    public void setEksikSayisi(Double eksikSayisi) { this.eksikSayisi = eksikSayisi; }

    public Double getSayimMiktari() { return sayimMiktari; }
    public void setSayimMiktari(Double sayimMiktari) { this.sayimMiktari = sayimMiktari; }

    public Integer getTabanSayisi() { return tabanSayisi; }

    public boolean hasTabanSayisi() { return hasTabanSayisi; }

    public Double getFark() { return fark; }
    public void setFark(Double fark) { this.fark = fark; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getCountedByName() { return countedByName; }
    public void setCountedByName(String countedByName) { this.countedByName = countedByName; }

    public String getCountedAt() { return countedAt; }
    public void setCountedAt(String countedAt) { this.countedAt = countedAt; }

    public boolean isCounted() { return isCounted; }
    public void setCounted(boolean counted) { isCounted = counted; }
}
