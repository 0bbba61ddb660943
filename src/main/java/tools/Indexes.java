/*
 * Carries a date split into year, month and day strings together with four double values, read and
 * changed through getters and setters, and is serializable through scala.Serializable.
 */
package tools;

import scala.Serializable;

public class Indexes implements Serializable {

    private static final long serialVersionUID = 1L;

    String year, month, day;
    double spi3, spi12, shi, eci;

    /**
     * Arguments come in the order shi, spi3, spi12, which differs from the field declaration
     * order, so positional calls must follow this signature; eci is not set here and stays 0.0
     * until setEci is called.
     */
    public Indexes(String year, String month, String day, double shi, double spi3, double spi12) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.spi3 = spi3;
        this.spi12 = spi12;
        this.shi = shi;
    }

    public double getSpi3() {
        return spi3;
    }

    public void setSpi3(double spi3) {
        this.spi3 = spi3;
    }

    public double getSpi12() {
        return spi12;
    }

    public void setSpi12(double spi12) {
        this.spi12 = spi12;
    }

    public double getShi() {
        return shi;
    }

    public void setShi(double shi) {
        this.shi = shi;
    }

    public String getYear() { return year; }

    public void setYear(String year) { this.year = year; }

    public String getMonth() { return month; }

    public void setMonth(String month) { this.month = month; }

    public String getDay() { return day; }

    public void setDay(String day) { this.day = day; }

    public double getEci() { return eci; }

    public void setEci(double eci) { this.eci = eci; }
}
