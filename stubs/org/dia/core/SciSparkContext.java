/*
 * Stands in for SciSpark's SciSparkContext, which no package registry serves: a small working
 * replacement with only the members that tools.ClimaDateObj and tools.ClimaDateTempObj call. It
 * reads real NetCDF files with edu.ucar:cdm.
 */
package org.dia.core;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;

import scala.collection.JavaConversions;
import scala.collection.immutable.List;

import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;

public class SciSparkContext {

    private final JavaSparkContext jsc;

    public SciSparkContext(SparkContext sc) {
        this.jsc = new JavaSparkContext(sc);
    }

    /**
     * One SciTensor per file of the folder (hdfs:// or local), holding the named variables, with
     * the file's full path under the metaData key "SOURCE".
     */
    public RDD<SciTensor> netcdfDFSFiles(String folder, List<String> variables, int partitions) {
        java.util.List<String> names = new ArrayList<String>(JavaConversions.seqAsJavaList(variables));
        return jsc.binaryFiles(folder, partitions).map(file -> read(file._1(), file._2().toArray(), names)).rdd();
    }

    /**
     * Values are read as doubles, with scale_factor and add_offset applied where a variable has
     * them.
     */
    static SciTensor read(String source, byte[] bytes, java.util.List<String> variables) throws IOException {
        SciTensor tensor = new SciTensor(source);
        try (NetcdfDataset nc = NetcdfDataset.wrap(NetcdfFile.openInMemory(source, bytes), NetcdfDataset.getDefaultEnhanceMode())) {
            for (String name : variables) {
                Variable variable = nc.findVariable(name);
                tensor.put(name, (double[]) variable.read().get1DJavaArray(double.class), variable.getShape());
            }
        }
        return tensor;
    }
}
