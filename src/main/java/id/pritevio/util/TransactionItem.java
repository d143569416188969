/*
 * Holds one transaction's fields as strings, exactly as set, with no checks or formatting. Every
 * field except phone has a getter; phone can only be set.
 */
package id.pritevio.util;

public class TransactionItem {
    private String id;
    private String nominal;
    private String provider;
    private String produk;
    private String idPlgn;
    private String phone;
    private String harga;
    private String tanggal;
    /**
     * Kept as text; no set of allowed values is enforced here.
     */
    private String status;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNominal() {
        return nominal;
    }

    public void setNominal(String nominal) {
        this.nominal = nominal;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getProduk() {
        return produk;
    }

    public void setProduk(String produk) {
        this.produk = produk;
    }

    public String getIdPlgn() {
        return idPlgn;
    }

    public void setIdPlgn(String idPlgn) {
        this.idPlgn = idPlgn;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHarga() {
        return harga;
    }

    public void setHarga(String harga) {
        this.harga = harga;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
