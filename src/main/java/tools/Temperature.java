package tools;

import java.io.Serializable;

/***
 * Classe che rappresenta la temperatura massima (tmax) di un punto (lat, lon, country) in un giorno (date)
 */
public class Temperature implements Serializable {

    private static final long serialVersionUID = 1L;
    double lat;
    double lon;
    String country;
    double tmax;
    String date;

    public Temperature(double lat, double lon, String country, double tmax, String date) {
        this.lat = lat;
        this.lon = lon;
        this.country = country;
        this.tmax = tmax;
        this.date = date;
    }

    /**
     * Leaves country and date null, lat, lon and tmax at 0.0.
     */
    public Temperature() {

    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public double getTmax() {
        return tmax;
    }

    public void setTmax(double tmax) {
        this.tmax = tmax;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
