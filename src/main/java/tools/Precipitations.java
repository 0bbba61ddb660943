/*
 * Pairs one precipitation amount with the coordinate and date string it belongs to, as a mutable
 * serializable holder.
 */
package tools;

import java.io.Serializable;

/***
 * Classe che rappresenta le precipitazioni di una determinata coordinata(coord) in una data(date)
 */
public class Precipitations implements Serializable {

    private static final long serialVersionUID = 1L;
    Coordinates coord;
    double prp;
    String date;

    public Precipitations(Coordinates coord, double prp, String date) {
        this.coord = coord;
        this.prp = prp;
        this.date = date;
    }

    /**
     * Leaves coord and date null and prp at 0.0, so the setters must fill them before toString is
     * used.
     */
    public Precipitations() {

    }

    public double getPrp() {
        return prp;
    }

    public void setPrp(double prp) {
        this.prp = prp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Coordinates getCoord() {
        return coord;
    }

    public void setCoord(Coordinates coord) {
        this.coord = coord;
    }

    @Override
    public String toString() {
        // Builds text of the form "date: D prp: P " followed by the coordinate's own text; coord
        // must be non-null, otherwise this throws NullPointerException.
        return new StringBuilder().append("date: ").append(date).append(" ").append("prp: ").append(prp).append(" ").append(coord.toString()).toString();
    }
}
