/*
 * Stands in for SciSpark's SciTensor, which no package registry serves: a small working
 * replacement with only the members that tools.ClimaDateObj and tools.ClimaDateTempObj call. It
 * holds the variables that SciSparkContext read from one NetCDF file.
 */
package org.dia.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import scala.Tuple2;
import scala.collection.JavaConversions;
import scala.collection.Seq;

public class SciTensor implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, double[]> data = new HashMap<String, double[]>();
    private final Map<String, int[]> shapes = new HashMap<String, int[]>();
    private final scala.collection.mutable.HashMap<String, String> metaData = new scala.collection.mutable.HashMap<String, String>();
    private String varInUse;

    SciTensor(String source) {
        metaData.put("SOURCE", source);
    }

    void put(String variable, double[] values, int[] shape) {
        data.put(variable, values);
        shapes.put(variable, shape);
    }

    public scala.collection.mutable.Map<String, String> metaData() {
        return metaData;
    }

    public void insertDictionary(Seq<Tuple2<String, String>> entries) {
        for (Tuple2<String, String> entry : JavaConversions.seqAsJavaList(entries))
            metaData.put(entry._1(), entry._2());
    }

    /**
     * Chooses the variable that shape(), data() and apply() then give.
     */
    public SciTensor apply(String variable) {
        varInUse = variable;
        return this;
    }

    public int[] shape() {
        return shapes.get(varInUse);
    }

    public double[] data() {
        return data.get(varInUse);
    }

    /**
     * The tensor of the chosen variable.
     */
    public SciTensor apply() {
        return this;
    }

    /**
     * The value at the given index of each dimension, in the order of shape().
     */
    public double apply(Seq<Object> indexes) {
        int[] shape = shape();
        int flat = 0;
        for (int d = 0; d < shape.length; d++)
            flat = flat * shape[d] + ((Number) indexes.apply(d)).intValue();
        return data()[flat];
    }
}
