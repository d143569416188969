/*
 * Holds one balance-history entry as strings filled through setters. The id can be set but has no
 * getter, while the other five fields are read back exactly as set.
 */
package id.pritevio.util;

public class BalanceHistory {
    private String id;
    private String tanggal;
    private String keterangan;
    private String debet;
    private String kredit;
    /**
     * Kept as the text given; nothing here checks it against debet and kredit or computes it from
     * them.
     */
    private String saldoAkhir;

    public void setId(String id) {
        this.id = id;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    public String getDebet() {
        return debet;
    }

    public void setDebet(String debet) {
        this.debet = debet;
    }

    public String getKredit() {
        return kredit;
    }

    public void setKredit(String kredit) {
        this.kredit = kredit;
    }

    public String getSaldoAkhir() {
        return saldoAkhir;
    }

    public void setSaldoAkhir(String saldoAkhir) {
        this.saldoAkhir = saldoAkhir;
    }
}
