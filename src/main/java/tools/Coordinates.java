/*
 * Holds one point of the CSV, a latitude, longitude and country set by the constructor and read
 * through getters; it implements Serializable.
 */
package tools;

import java.io.Serializable;

/***
 * Classe che rappresenta un punto del CSV: latitudine, longitudine e paese
 */
public class Coordinates implements Serializable {

    private static final long serialVersionUID = 1L;
    double lat;
    double lon;
    String country;

    public Coordinates(double lat, double lon, String country) {
        this.lat = lat;
        this.lon = lon;
        this.country = country;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String toString() {
        // For 41.0, 0.0 and IT this yields "lat: 41.0 lon: 0.0 country: IT".
        return new StringBuilder().append("lat: ").append(lat).append(" ").append("lon: ").append(lon).append(" ").append("country: ").append(country).toString();
    }
}
