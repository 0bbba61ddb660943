package tools;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.DoubleStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Progressable;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;
import org.dia.core.SciSparkContext;
import org.dia.core.SciTensor;

import scala.Tuple2;
import scala.collection.Seq;
import scala.collection.immutable.$colon$colon;
import scala.collection.immutable.List;
import scala.collection.immutable.Nil$;

import ucar.ma2.InvalidRangeException;

public class ClimaDateObj {

	
	//arg1 = CSV dei punti: lat, lon, paese
	//arg2 = output finale
	//arg3 = hdfs dati: cartella che contiene i file
	
	
	
	public static void main(String[] args) throws IOException, InvalidRangeException{
	
		SparkConf conf = new SparkConf().setAppName("SciSparkTest")
				.setMaster("local[*]");
		
		SparkContext sc = new SparkContext(conf);
		
		JavaSparkContext jsc = new JavaSparkContext(sc);
		
		SciSparkContext ssc = new SciSparkContext(sc);
		
		//inizializzo la lista per le variabili da richiedere ai files NetCDF
		List<String> varList = new $colon$colon<String>("tp", new $colon$colon<String>("latitude", new $colon$colon<String>(
				"longitude", (List) Nil$.MODULE$)));
		
		//prendo questa variabile scala da un percorso su HDFS
		RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);
		
		//trasformo la scala in JAVA
		JavaRDD<SciTensor> javad = srdd.toJavaRDD();
		
		//per ogni elemento della collezione vado ad estrarre la data dal file
		JavaRDD<SciTensor> labeled = javad.map(p -> {
			//PER CIASCUN TENSORE
			
			//ottengo tutto il percorso del file
			
			String[] splitted = p.metaData().get("SOURCE").toString().split("/");
			String last = splitted[splitted.length-1];
			
			System.out.println(p.metaData().get("SOURCE"));
			System.out.println("LAST = "+last);
			//Un po di String parsing per ottenere la data
			String date = last.substring(last.length()-10, last.length()-4);
						
			//costruisco con bufferlist per metterci dentro la data e appenderla all'oggetto TENSOR
			java.util.List metaData = new ArrayList();
			metaData.add(new Tuple2("DATE", date));
			
			//seq per gli elementi del dizionario (chiavi + valori)
			Seq metaDataVar = scala.collection.JavaConversions.asScalaBuffer(metaData).seq();
			
			//inserisco il dizionario nel Tensore
			p.insertDictionary(metaDataVar);
			System.out.println("DATE = "+date);
			return p;
		});
		
		//ora ogni TENSOR di labeled avrà il suo campo DATE pronto per l'utilizzo
		
		JavaRDD<HashSet<Precipitations>> var = labeled.map(p -> {
			//ogni file
			
			//instanzio lista Coordinate per usare il parser da CSV in Coordinate
			
			HashSet<Precipitations> pList = new HashSet<Precipitations>();
			// The CSV is read again for every tensor, inside the task, so its path must be
			// readable where tasks run.
			java.util.List<Coordinates> coords = ClimaDateObj.parseCsvIntoC(args[0]);
			
			int leng = p.apply("tp").shape()[0];
			double[] latArray = p.apply("latitude").data();
			double[] lonArray = p.apply("longitude").data();
			
			for(Coordinates c : coords){				
				java.util.List<Double> dList = new ArrayList<Double>();
				
				double sum = 0;
				//coordinate del punto C (info sul CSV)
				double lat = c.getLat();
				double lon = c.getLon();
								
				int indLat = findFor(latArray, lat);
				int indLon;
				
				// Negative longitudes are shifted by 360 to match a 0 to 360 grid, e.g. -3.5
				// becomes 356.5.
				if(lon<0){
					indLon = findFor(lonArray, lon+360);
				}
				else{
					indLon = findFor(lonArray, lon);
				}		
				
				//PER OGNI PUNTO DEL CSV
				//PRENDO I VALORI CORRISPONDENTI ALLE SINGOLE ORE
				for (int i=0; i<leng; i++){	
					//riempio la lista con l'indice del tempo e l'indice latitudine e longitudine
					java.util.List<Object> tempist = new ArrayList<Object>();
					tempist.add(i);
					tempist.add(indLat);
					tempist.add(indLon);
					// Index order is time, latitude, longitude, matching the tp dimensions whose
					// first extent gave leng.
					Seq<Object> seq = scala.collection.JavaConversions.asScalaBuffer(tempist).seq();
					dList.add(p.apply("tp").apply().apply(seq));
				}
				
				//SOMMA DEI VALORI DI PRECIPITAZIONE
				for (Double d : dList)
					sum = sum + d;

				
				//CREO L'OGGETTO PRECIPITATIONS
				Precipitations prp = new Precipitations();
				prp.setCoord(c);
				prp.setDate(p.metaData().get("DATE").toString().substring(5, 11));
				
				//ELIMINO I VALORI NEGATIVI
				if(sum<0)
					prp.setPrp(0);
				else
					prp.setPrp(sum*1000);
				pList.add(prp);
			}
			System.out.println(pList.size());
		
			return pList;
			
		});
		
		//LISTA FINALE DA SCRIVERE
		java.util.List<Precipitations> totalList = new ArrayList<Precipitations>();
		
		java.util.List<HashSet<Precipitations>> job1= var.collect();
		
		// Each file's set is averaged on its own, so the output holds one row per country per
		// file.
		for(HashSet<Precipitations> hp : job1){
			java.util.List<Precipitations> rtList= new ArrayList<Precipitations>();
			rtList.addAll(hp);
			
			
			JavaRDD<Precipitations> paral = jsc.parallelize(rtList);
			
			JavaPairRDD<String, Precipitations> paired = paral.keyBy(
					f -> {
						
						String tuple = f.getCoord().getCountry();
						return tuple;	
					});
			// countByKey runs a job and brings the per-country point counts to the driver, where
			// the averaging closure below captures them.
			Map<String, Long> counted = paired.countByKey();
			
			
			
			// The sum keeps the coordinate and date of the left value, so each country's row
			// carries one of its points; only the summed value is meaningful.
			JavaPairRDD<String, Precipitations> reduced = paired.reduceByKey((x, y) -> {
				Precipitations k = new Precipitations(x.getCoord(), x.getPrp()+y.getPrp(), x.getDate());
				return k;
				});	
			
			// Sum divided by point count gives the country mean; e.g. points with 12.0 and 8.0
			// give 20.0 / 2 = 10.0. Every reduced key was counted, so count is at least 1.
			JavaPairRDD<String, Precipitations> avg = reduced.mapValues(q -> {
		        Long count = counted.get(q.getCoord().getCountry());
		        Precipitations s = new Precipitations(q.getCoord(), q.getPrp()/count, q.getDate());
		        return s;
								
			});
			
			java.util.List<Precipitations> collected = avg.values().collect();

			totalList.addAll(collected);
		}
		
		
		writeCSV(totalList, args[1]);
		System.out.println("\nSTOP");
	}

	private static JavaRDD<JavaRDD<Precipitations>> groupByCountry(JavaSparkContext jsc,
			JavaRDD<java.util.List<Precipitations>> var) {

		return (var.map(values -> {

			JavaRDD<Precipitations> paral = jsc.parallelize(values);

			JavaPairRDD<String, Precipitations> paired = paral.keyBy(
					f -> {
						
						String tuple = f.getCoord().getCountry();
						return tuple;	
					});
			Map<String, Long> counted = paired.countByKey();
			
			
			
			JavaPairRDD<String, Precipitations> reduced = paired.reduceByKey((x, y) -> {
				Precipitations k = new Precipitations(x.getCoord(), x.getPrp()+y.getPrp(), x.getDate());
				return k;
				});	
			
			JavaPairRDD<String, Precipitations> avg = reduced.mapValues(q -> {
		        Long count = counted.get(q.getCoord().getCountry());
		        Precipitations s = new Precipitations(q.getCoord(), q.getPrp()/count, q.getDate());
		        return s;
								
			});
			
			return avg.values();
			
		}));
	}

	/**
	 * Each row must be lat, lon, country. A header or non-numeric field throws
	 * NumberFormatException; a row with fewer than three fields throws
	 * ArrayIndexOutOfBoundsException. An IOException, such as a missing file, stops the job as
	 * an UncheckedIOException.
	 */
	private static java.util.List<Coordinates> parseCsvIntoC(String string){
		java.util.List<Coordinates> retList = new ArrayList<Coordinates>();
		CSVReader reader = null;
		try {
			reader = new CSVReader(new FileReader(string), ',');
			String[] line;
			while ((line = reader.readNext()) != null) {
				
				Coordinates c = new Coordinates(Double.parseDouble(line[0]), Double.parseDouble(line[1]), line[2]);
				retList.add(c);
			}
			reader.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		
		return retList;
	}
	
	/**
	 * Matching uses exact double equality. When the value is absent the search retries at the
	 * next multiple of 0.25 above it, so a point snaps upward to the first grid value it reaches
	 * in 0.25 steps; a point above the grid takes its largest value.
	 */
	private static int findFor(double[] coordArray, double coord){
		Boolean result = DoubleStream.of(coordArray).anyMatch(x -> x == coord);
		if(result){
			for(int i=0; i<coordArray.length; i++)
				if(coordArray[i]==coord){
					return i;
				}
			
		}
		else{
			// valore non presente nella griglia: provo con il multiplo di 0.25
			// successivo, al più il massimo della griglia
			return findFor(coordArray, Math.min(Math.floor(coord*4 + 1)/4, DoubleStream.of(coordArray).max().getAsDouble()));
		}
		
		// Reached only to satisfy the compiler: when a match exists, the loop has already
		// returned.
		return 0;
		
	}

	private static void writeCSV(java.util.List<Precipitations> unionList, String path) {

		StringBuilder sb = new StringBuilder();
		sb.append("Year,Month,PrpSummed,Country\n");
		
		
		 for(Precipitations p : unionList){
			 // Dates are yyyyMM, split here into year and month.
			 sb.append(p.getDate().substring(0, 4)+",");
			 sb.append(p.getDate().substring(4, 6)+",");
			 sb.append(p.getPrp()+",");
			 sb.append(p.getCoord().getCountry()+"\n");
		 }
		
		
		try {
			// A URISyntaxException from HDFS is printed; the local file is written even when
			// HDFS fails, and an IOException from either stops the program.
			try {
				writeOnHDFS("/user/prpData/results/MonthlyPrp.csv", sb);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} finally {
				Writer writer = new FileWriter(path);
				writer.append(sb);
				writer.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void writeOnHDFS(String uri, StringBuilder sb) throws IOException, URISyntaxException {
		Configuration configuration = new Configuration();
        FileSystem hdfs = FileSystem.get(new URI("hdfs://localhost:9000"),configuration);
        Path file = new Path("hdfs://localhost:9000"+uri);
        
        // An existing file is deleted first so create writes a fresh copy.
        if ( hdfs.exists( file )) { hdfs.delete(file, true); } 
        OutputStream os = hdfs.create(file,
            new Progressable() {
                public void progress() {
                    System.out.println("going");
                }
            });
        BufferedWriter br = new BufferedWriter( new OutputStreamWriter( os, "UTF-8" ) );
        br.write(sb.toString());
        br.close();
        hdfs.close();	      
		
	}
	
}
