package tools;

import au.com.bytecode.opencsv.CSVReader;

import edu.emory.mathcs.backport.java.util.Collections;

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
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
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

public class ClimaDateTempObj {

		//REGISTRARE LA CLASSE DI SERIALIZZAZIONE PER EVITARE ERRORI DI NON-SERIALIZABLE
	    //ARG[0]-> CSV con righe: LAT LON COUNTRY
		//ARG[1]-> path locale dove verrà salvato il CSV di output
		//ARG[2]-> path dove cercare i file
		public static void main(String[] args) throws IOException, InvalidRangeException{
			
			SparkConf conf = new SparkConf().setAppName("SciSparkTest")
					.setMaster("local[*]");
			
			Class[] arr = new Class[] {Temperature.class, Coordinates.class, String.class};
			
			// registerKryoClasses also switches spark.serializer to Kryo; the listed classes are
			// then written with short IDs instead of full class names.
			conf.registerKryoClasses(arr);
			
			SparkContext sc = new SparkContext(conf);
			
			JavaSparkContext jsc = new JavaSparkContext(sc);
			
			SciSparkContext ssc = new SciSparkContext(sc);
			
			
			List<String> varList = new $colon$colon<String>("mx2t", 
																new $colon$colon<String>("latitude", 
																		new $colon$colon<String>("longitude", 
																				new $colon$colon<String>("time", (List) Nil$.MODULE$))));
			
			RDD<SciTensor> srdd = ssc.netcdfDFSFiles(args[2], varList, 1);
			
			JavaRDD<SciTensor> javad = srdd.toJavaRDD();
			
			//per ogni elemento della collezione vado ad estrarre la data dal file
			JavaRDD<SciTensor> labeled = javad.map(p -> {
				//PER CIASCUN TENSORE
				
				//ottengo tutto il percorso del file
				
				String[] splitted = p.metaData().get("SOURCE").toString().split("/");
				String last = splitted[splitted.length-1];
				
				//Un po di String parsing per ottenere la data
				String date = last.substring(last.length()-10, last.length()-4);
							
				//costruisco con bufferlist per metterci dentro la data e appenderla all'oggetto TENSOR
				java.util.List metaData = new ArrayList();
				metaData.add(new Tuple2("DATE", date));
				
				//seq per gli elementi del dizionario (chiavi + valori)
				Seq metaDataVar = scala.collection.JavaConversions.asScalaBuffer(metaData).seq();
				
				//inserisco il dizionario nel Tensore
				p.insertDictionary(metaDataVar);
				System.out.println(date);
				return p;
			});
			
			//ora ogni TENSOR di labeled avrà il suo campo DATE pronto per l'utilizzo
		
			JavaRDD<HashSet<Temperature>> var = labeled.map(p -> {
				//ogni file
				
				//instanzio lista Coordinate per usare il parser da CSV in Coordinate
				
				java.util.List<Coordinates> coords = ClimaDateTempObj.parseCsvIntoC(args[0]);
				
				HashSet<Temperature> tList = new HashSet<Temperature>();
				
				int leng = p.apply("mx2t").shape()[0];
				double[] latArray = p.apply("latitude").data();
				double[] lonArray = p.apply("longitude").data();
				
				for(Coordinates c : coords){				
					java.util.List<Double> dList = new ArrayList<Double>();
					java.util.List<Double> maxList = new ArrayList<Double>();
					//coordinate del punto C (info sul CSV)
					double lat = c.getLat();
					double lon = c.getLon();
									
					int indLat = findFor(latArray, lat);
					int indLon;
					
					// Negative longitudes are shifted by 360 to match a 0 to 360 grid, e.g. -3.5
					// becomes 356.5.
					indLon = findFor(lonArray, lon<0 ? lon+360 : lon);
					
					for (int i=0; i<leng; i++){	
						//riempio la lista con l'indice del tempo e l'indice latitudine e longitudine
						java.util.List<Object> tempist = new ArrayList<Object>();
						tempist.add(i);
						tempist.add(indLat);
						tempist.add(indLon);
						Seq<Object> seq = scala.collection.JavaConversions.asScalaBuffer(tempist).seq();
						dList.add(p.apply("mx2t").apply().apply(seq));
						
						// ogni 8 passi temporali salvo il massimo del blocco
						if((i+1)%8==0){
							maxList.add((Double) Collections.max(dList));
							dList.clear();
						}
					}
					
					TreeMap<String, Double> dayMap = new TreeMap<String, Double>();
					
					int size = leng/8;
					
					for(int i = 1; i<=size; i++){
						Temperature tmax = new Temperature();
						// Rebuilds the same six-character yyyyMM from the file name for every day
						// of the file.
						String[] splitted = p.metaData().get("SOURCE").toString().split("/");
						String last = splitted[splitted.length-1];
						
						//Un po di String parsing per ottenere la data
						String date = last.substring(last.length()-10, last.length()-4);
						
						// Days 1 to 9 get a leading zero so the date is always yyyyMMdd, e.g.
						// "201703" plus day 5 gives "20170305".
						if(i<=9){
							tmax.setDate(date+"0"+i);
							tmax.setTmax(maxList.get(i-1));
							tmax.setLat(c.getLat());
							tmax.setLon(c.getLon());
							tmax.setCountry(c.getCountry());
						}
						else{
							tmax.setDate(date+i);
							tmax.setTmax(maxList.get(i-1));
							tmax.setLat(c.getLat());
							tmax.setLon(c.getLon());
							tmax.setCountry(c.getCountry());
						}
						tList.add(tmax);
					}
					
				}
				return tList;
			});
			
			//utilizzo lo stesso processo di ClimaDate
			java.util.List<Temperature> totalList = new ArrayList<Temperature>();
			
			java.util.List<HashSet<Temperature>> job1= var.collect();
			
			for(HashSet<Temperature> hp : job1){
				java.util.List<Temperature> rtList= new ArrayList<Temperature>();
				rtList.addAll(hp);
				
				JavaRDD<Temperature> paral = jsc.parallelize(rtList);
				
				// The key is (country, day), so averaging is per country per day rather than per
				// country.
				JavaPairRDD<Tuple2<String,String>, Temperature> paired = 
						paral.mapToPair(f1 -> {
							
							Tuple2<String, String> key = new Tuple2<String,String>(f1.getCountry(), f1.getDate());
					        Tuple2<Tuple2<String,String>,Temperature> tuple = new Tuple2<Tuple2<String,String>,Temperature>(key, f1);
							return tuple;
				});
				
				Map<Tuple2<String,String>, Long> counted = paired.countByKey();
								
				
				JavaPairRDD<Tuple2<String,String>, Temperature> reduced = paired.reduceByKey((x, y) -> {
					// Country and date come from the right value but equal the key anyway; lat and
					// lon are those of one of the points.
					Temperature k = new Temperature(y.getLat(), y.getLon(), y.getCountry(), x.getTmax()+y.getTmax(), y.getDate());
					return k;
					});	
				
				JavaPairRDD<Tuple2<String, String>, Temperature> avg = reduced.mapValues(q -> {
			        // Tuple2 compares by value, so a freshly built key finds its count; every
			        // reduced key was counted, so count is at least 1.
			        Long count = counted.get(new Tuple2<String,String>(q.getCountry(), q.getDate()));
			        Temperature s = new Temperature(q.getLat(), q.getLon(), q.getCountry(), q.getTmax()/count, q.getDate());
			        return s;
									
				});
				
				// Sorting on the yyyyMMdd string into one partition collects the rows in date
				// order.
				java.util.List<Temperature> collected = avg.values().sortBy(f -> {
					return f.getDate();
	            }, true, 1).collect();
	
				totalList.addAll(collected);
			}
			
			
			writeCSV(totalList, args[1]);
			jsc.close();
			System.out.println("\nSTOP");
			
			}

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

		private static void writeCSV(java.util.List<Temperature> unionList, String path) {

			
			StringBuilder sb = new StringBuilder();
			sb.append("Year,Month,Day,Tmax,Country\n");
			// An empty list throws here. The year ends as that of the last row and names the HDFS
			// file, e.g. MonthlyTmax2017.csv.
			String year = unionList.get(0).getDate().substring(0, 4);			
			
			 for(Temperature p : unionList){
					 year = p.getDate().substring(0, 4);
					 sb.append(year+",");
					 sb.append(p.getDate().substring(4, 6)+",");
					 sb.append(p.getDate().substring(6, 8)+",");
					 sb.append(p.getTmax()+",");
					 sb.append(p.getCountry()+"\n");
			 }
			
			
			try {
				// A URISyntaxException from HDFS is printed; the local file is written even when
				// HDFS fails, and an IOException from either stops the program.
				try {
					writeOnHDFS("/user/prpData/MonthlyTmax"+year+".csv", sb);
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

		/**
		 * Keys must be yyyyMMdd or parse throws. put overwrites, and keys iterate ascending, so
		 * each month keeps the value of its latest day.
		 */
		private static void calcSHI(TreeMap<String, Double> summedMap) {
			TreeMap<Integer, Tuple2<String, Double>> grouped = new TreeMap<Integer, Tuple2<String, Double>>();
			
			for(String key : summedMap.keySet()){
				 DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
				 LocalDate localDate = LocalDate.parse(key, formatter);
				 grouped.put(localDate.getMonthValue(), new Tuple2(key, summedMap.get(key)));
			}
			for(Integer month : grouped.keySet()){
				System.out.println(grouped.get(month)._2());
			}
		}
		
		private static void writeCSV(TreeMap<String, Double> summedMap, String lat, String lon){
			StringBuilder sb = new StringBuilder();
			sb.append("Year,Month,Day,TmaxScaled\n");
			for(String key : summedMap.keySet()){
				sb.append(key.substring(0, 4)+",");
				sb.append(key.substring(4, 6)+",");
				sb.append(key.substring(6, 8)+",");
				sb.append(summedMap.get(key).toString()+"\n");
			}
			try {
				try {
					writeOnHDFS("/user/tmaxData/DailyMax.csv", sb);
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				Writer writer = new FileWriter("/Users/sampleuser/DailyMax.csv");
				writer.append(sb);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		private static void writeJSON(TreeMap<String, Double> summedMap, String lat, String lon){
			//costruisco un JSONObject per ogni punto da salvare
			StringBuilder sb = new StringBuilder();
			sb.append("{");
			for(String key : summedMap.keySet()){
				sb.append("\""+key+"\":"+summedMap.get(key)+",");
				
			}
			// Removes the trailing comma. An empty map makes lastIndexOf return -1 and
			// deleteCharAt throw.
			sb.deleteCharAt(sb.lastIndexOf(","));
			sb.append("}");
			try {
				Writer writer = new FileWriter("DailyMax_lat"+lat+"_lon"+lon+".json");
				writer.append(sb);
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Pairs date i with average i-2, so each average is labelled by the last of its three
		 * days; the first two dates get none.
		 */
		private static TreeMap<String, Double> joinLists(Double[] summed3d, java.util.List<String> listDates){
			TreeMap<String, Double> returnMap = new TreeMap<String, Double>();
			
			for(int i=2; i<listDates.size(); i++){
				returnMap.put(listDates.get(i), summed3d[i-2]);
			}
			return returnMap;
		}
		
		/**
		 * Trailing three-point mean; the output is two shorter than the input, e.g. 10, 20, 30, 40
		 * give 20, 30. Fewer than two inputs make a negative array size and throw.
		 */
		private static Double[] sumToScale(java.util.List<Double> listTmax){
			Double[] summedTmax = new Double[listTmax.size()-2];
			
			for(int i=2; i<listTmax.size(); i++){
				summedTmax[i-2]=(listTmax.get(i)+listTmax.get(i-1)+listTmax.get(i-2))/3;
			}
				
			return summedTmax;
		}
		
		/**
		 * Matching uses exact double equality; an absent value is retried at the next multiple of
		 * 0.25 above it, snapping the point upward to the first grid value reached, or to the
		 * grid's largest value when none is above.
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
