/*
 * Runs the precipitation and daily-maximum programs end to end against one MiniDFSCluster started
 * for the whole class, and checks their CSV output against values traced by hand from the grid.
 * putMonth builds each monthly NetCDF file from a Cell function over the fixed LATS and LONS grid
 * and copies it into /data/<var>. The programs then read that folder and the local points.csv
 * written at startup. rows turns each output into a key-to-value map so assertions can name a date
 * and country. putMonth never deletes, so files put by one test stay for later ones.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hadoop.hdfs.protocol.HdfsConstants.SafeModeAction;
import org.apache.spark.SparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/**
 * Runs both programs on NetCDF files that it writes itself, read from a real HDFS on
 * localhost:9000.
 */
public class ClimaDateTest {

    /**
     * Latitude index 0 is the northernmost row, 41.0; LONS index 3, 356.5, is where a point at
     * longitude -3.5 lands.
     */
    static final float[] LATS = {41.0f, 40.5f, 40.0f};
    static final float[] LONS = {0.0f, 0.5f, 1.0f, 356.5f};
    // IT: two points, averaged; FR: 40.25 is off the grid and snaps up to 40.5; PT: -3.5 takes
    // the 356.5 cell; ES: the 40.0, 0.0 cell holds negative precipitation; DE: 41.2 is above the
    // grid and takes 41.0, 0.6 is off the 0.25 lattice and snaps up to 1.0.
    static final String POINTS = "41.0,0.0,IT\n41.0,1.0,IT\n40.25,0.5,FR\n40.5,-3.5,PT\n40.0,0.0,ES\n41.2,0.6,DE\n";

    /**
     * Gives the value written at time step t for the cell at indexes lat and lon into LATS and
     * LONS.
     */
    interface Cell {
        double at(int t, int lat, int lon);
    }

    /**
     * Shared by every test: one cluster, its client and the temp folder holding the points file,
     * the NetCDF files and the local outputs.
     */
    static MiniDFSCluster hdfs;
    static FileSystem fs;
    static File dir;

    @BeforeClass
    public static void startHdfs() throws Exception {
        dir = Files.createTempDirectory("climadate").toFile();
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, new File(dir, "hdfs").getPath());
        hdfs = new MiniDFSCluster.Builder(conf).nameNodePort(9000).numDataNodes(1).build();
        fs = FileSystem.newInstance(new URI("hdfs://localhost:9000"), conf);
        // The points file stays on local disk; only the NetCDF files go into HDFS.
        Files.write(new File(dir, "points.csv").toPath(), POINTS.getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopHdfs() throws Exception {
        fs.close();
        hdfs.shutdown();
    }

    /** Writes one monthly file, e.g. tp_201703.nc, into the HDFS folder /data/var. */
    static void putMonth(String var, String month, int steps, Cell cell) throws Exception {
        File file = new File(dir, var + "_" + month + ".nc");
        NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, file.getPath());
        Dimension time = w.addDimension(null, "time", steps);
        w.addDimension(null, "latitude", LATS.length);
        w.addDimension(null, "longitude", LONS.length);
        Variable t = w.addVariable(null, "time", DataType.INT, "time");
        Variable lat = w.addVariable(null, "latitude", DataType.FLOAT, "latitude");
        Variable lon = w.addVariable(null, "longitude", DataType.FLOAT, "longitude");
        Variable v = w.addVariable(null, var, DataType.DOUBLE, "time latitude longitude");
        w.create();
        double[][][] values = new double[steps][LATS.length][LONS.length];
        int[] hours = new int[steps];
        for (int i = 0; i < steps; i++) {
            // Time values are hours 0, 3, 6 and so on, so in a sixteen-step month steps 0-7 fall
            // on day 1 and steps 8-15 on day 2.
            hours[i] = 3 * i;
            for (int la = 0; la < LATS.length; la++)
                for (int lo = 0; lo < LONS.length; lo++)
                    values[i][la][lo] = cell.at(i, la, lo);
        }
        w.write(t, Array.factory(hours));
        w.write(lat, Array.factory(LATS));
        w.write(lon, Array.factory(LONS));
        w.write(v, Array.factory(values));
        w.close();
        fs.copyFromLocalFile(new Path(file.getPath()), new Path("/data/" + var + "/" + file.getName()));
    }

    /** Maps each row's leading fields (the date and country) to its value, e.g. 2017,03,IT to 6.0. */
    static Map<String, Double> rows(String csv, String header) {
        String[] lines = csv.split("\n");
        assertEquals(header, lines[0]);
        Map<String, Double> rows = new HashMap<String, Double>();
        for (int i = 1; i < lines.length; i++) {
            String[] f = lines[i].split(",");
            // For 2017,03,01,288.0,IT the key is 2017,03,01,IT and the value 288.0; the value is
            // always the second-to-last field and the country the last.
            rows.put(String.join(",", List.of(f).subList(0, f.length - 2)) + "," + f[f.length - 1], Double.parseDouble(f[f.length - 2]));
        }
        return rows;
    }

    static String read(File local) throws Exception {
        return new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8);
    }

    static String readHdfs(String path) throws Exception {
        return new String(fs.open(new Path(path)).readAllBytes(), StandardCharsets.UTF_8);
    }

    static void runPrecipitations(String points, File out) throws Exception {
        try {
            ClimaDateObj.main(new String[] {points, out.getPath(), "hdfs://localhost:9000/data/tp"});
        } finally {
            // Stops the context that main leaves active, also when main throws, because Spark
            // allows one active context per JVM and the next run must start its own.
            SparkContext.getOrCreate().stop();
        }
    }

    @Test
    public void monthlyPrecipitationPerCountry() throws Exception {
        // Three steps of 0.001 m times the cell number 10*lat+lon+1, doubled in April; the ES
        // cell holds -0.001 m.
        for (int m = 1; m <= 2; m++) {
            // A copy, since the lambda can only capture an effectively final local.
            int month = m;
            // For example, the cell at la 1, lo 1 holds 0.012 m per step in April; index la 2, lo
            // 0 is the ES cell.
            putMonth("tp", "20170" + (2 + m), 3, (t, la, lo) -> la == 2 && lo == 0 ? -0.001 : month * 0.001 * (10 * la + lo + 1));
        }
        File out = new File(dir, "prp.csv");
        runPrecipitations(new File(dir, "points.csv").getPath(), out);

        String csv = read(out);
        assertEquals(csv, readHdfs("/user/prpData/results/MonthlyPrp.csv"));
        Map<String, Double> rows = rows(csv, "Year,Month,PrpSummed,Country");
        // Five countries over two months.
        assertEquals(10, rows.size());
        for (int m = 1; m <= 2; m++) {
            String date = "2017,0" + (2 + m) + ",";
            // Expected values are the three-step sums times 1000: IT averages cell numbers 1 (la
            // 0, lo 0) and 3 (la 0, lo 2), so March gives 3 × 2 = 6.
            assertEquals("country mean", 3 * m * (1 + 3) / 2.0, rows.get(date + "IT"), 1e-9);
            assertEquals("off-grid point snaps up", 3 * m * 12, rows.get(date + "FR"), 1e-9);
            // PT takes la 1, lo 3, cell number 10 + 3 + 1 = 14.
            assertEquals("negative longitude shifted", 3 * m * 14, rows.get(date + "PT"), 1e-9);
            // Three steps of -0.001 sum below zero, and the row must read exactly 0.
            assertEquals("negative sum is 0", 0.0, rows.get(date + "ES"), 0);
            // DE ends on la 0, lo 2, cell number 3.
            assertEquals("off-lattice and above-grid point", 3 * m * 3, rows.get(date + "DE"), 1e-9);
        }
    }

    @Test
    public void missingPointsFileFailsTheJob() throws Exception {
        // Puts a month into the tp folder so that the missing points file is what makes the run
        // fail.
        putMonth("tp", "201703", 3, (t, la, lo) -> 0.001);
        File out = new File(dir, "empty.csv");
        Exception e = assertThrows(Exception.class, () -> runPrecipitations(new File(dir, "missing.csv").getPath(), out));
        assertTrue(e.getMessage().contains("FileNotFoundException"));
        // The failure must come before any local output is written.
        assertFalse(out.exists());
    }

    @Test
    public void failedHdfsWriteStillWritesLocalFileAndFails() throws Exception {
        putMonth("tp", "201703", 3, (t, la, lo) -> 0.001);
        File out = new File(dir, "local.csv");
        // In safe mode HDFS can still be read but refuses writes.
        hdfs.getFileSystem().setSafeMode(SafeModeAction.SAFEMODE_ENTER);
        try {
            assertThrows(UncheckedIOException.class, () -> runPrecipitations(new File(dir, "points.csv").getPath(), out));
        } finally {
            // Leaves safe mode even when the assertion fails, since later tests write to the same
            // cluster.
            hdfs.getFileSystem().setSafeMode(SafeModeAction.SAFEMODE_LEAVE);
        }
        // The local file holds the header and a March row although the HDFS write failed.
        assertTrue(read(out).startsWith("Year,Month,PrpSummed,Country\n2017,03,"));
    }

    @Test
    public void dailyMaximumPerCountry() throws Exception {
        // Day 1 rises 280..287, day 2 peaks at 300 then stays at 290; each cell adds 10*lat+lon,
        // April adds 5.
        for (int m = 1; m <= 2; m++) {
            int month = m;
            // With 16 steps every 3 hours, each month holds two days of eight steps.
            putMonth("mx2t", "20170" + (2 + m), 16, (t, la, lo) -> (t < 8 ? 280 + t : t == 8 ? 300 : 290) + 10 * la + lo + 5 * (month - 1));
        }
        File out = new File(dir, "tmax.csv");
        // This program reads mx2t, a folder that no other test writes.
        ClimaDateTempObj.main(new String[] {new File(dir, "points.csv").getPath(), out.getPath(), "hdfs://localhost:9000/data/mx2t"});

        String csv = read(out);
        assertEquals(csv, readHdfs("/user/prpData/MonthlyTmax2017.csv"));
        Map<String, Double> rows = rows(csv, "Year,Month,Day,Tmax,Country");
        // Two months, two days each, five countries.
        assertEquals(2 * 2 * 5, rows.size());
        for (int m = 1; m <= 2; m++) {
            String month = "2017,0" + (2 + m) + ",";
            double shift = 5 * (m - 1);
            // IT's cells add 0 and 2, mean 1, to day 1's peak of 287.
            assertEquals("day 1 is the max of its own steps", 287 + 1 + shift, rows.get(month + "01,IT"), 1e-9);
            assertEquals("country mean", 300 + 1 + shift, rows.get(month + "02,IT"), 1e-9);
            // PT's cell at la 1, lo 3 adds 13.
            assertEquals("negative longitude shifted", 287 + 13 + shift, rows.get(month + "01,PT"), 1e-9);
            // DE's cell at la 0, lo 2 adds 2.
            assertEquals("off-lattice and above-grid point", 287 + 2 + shift, rows.get(month + "01,DE"), 1e-9);
        }
    }
}
