/*
 * Turns a semicolon-separated list of time and duty-status pairs, plus a start hour, into a
 * 24-hour step chart with four duty-status rows, then writes it as a JPEG with each status's total
 * hours drawn in a right-hand column. The constructor parses the start time and the points, sorts
 * them and builds the chart. createChart fills xyData through setXYDataset and fills the four
 * total fields through makeAnnotationsFromPoints, so outputJPEG can only draw correct totals after
 * construction. The domain axis and the series are both shifted by the start time's fractional
 * hour, so ticks fall on whole clock hours, and HOSNumberFormat turns tick values back into
 * 12-hour clock labels.
 */
package com.beltebex.hoschart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.SymbolAxis;
import org.jfree.chart.encoders.EncoderUtil;
import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.text.TextBlock;
import org.jfree.text.TextBlockAnchor;
import org.jfree.text.TextLine;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

public class HOSChart {

    private static final long serialVersionUID = 1044070429409320593L;

	/**
	 * Printed by main when an argument starts with -v or -?.
	 */
	private static final String VERSION = "1.0.0.0";
	
	private XYDataset xyData;
	/**
	 * Start of the chart in decimal hours, e.g. "13:30" gives 13 + 30/60 = 13.5.
	 */
	private float startTime;
	/**
	 * Fractional part of startTime, e.g. 13.5 gives 0.5; the axis range and every plotted x are
	 * offset by it.
	 */
	private float startTimeDecimal;
	/**
	 * Hours spent in rows 1 to 4 (On Duty, Driving, Sleeper Berth, Off Duty), summed by
	 * makeAnnotationsFromPoints and drawn by outputJPEG.
	 */
	private float total1;
	private float total2;
	private float total3;
	private float total4;
	/**
	 * x is hours since startTime and y is the row from 1 to 4, or 0 for an unrecognised status;
	 * kept sorted by x, then by y.
	 */
	private ArrayList<Point> pointArray;
	private JFreeChart chart;

	private class Point {
		public double x;
		public double y;
		
		public Point(double xCoord, double yCoord) {
			this.x = xCoord;
			this.y = yCoord;
		}
	}
	
	/**
	 * Orders points by ascending x, breaking ties by ascending y.
	 */
	private class PointComparator implements Comparator<Point> {
		public int compare(Point p1, Point p2) {
			if (p1.x < p2.x)
				return -1;
			if (p1.x > p2.x)
				return 1;
			if (p1.y < p2.y)
				return -1;
			if (p1.y > p2.y)
				return 1;
			return 0;
		}
	}
	
	public HOSChart(String title, String dataset, String startHour) {
		// Clock form takes hours, minutes and optional seconds; anything else is parsed as decimal
		// hours.
		if (startHour.contains(":")) {
			String[] timeParts = startHour.split(":");
			this.startTime = Float.parseFloat(timeParts[0]);
			this.startTime += (Integer.parseInt(timeParts[1]) / 60.0f);
			if (timeParts.length > 2) {
				this.startTime += (Integer.parseInt(timeParts[2]) / 3600.0f);
			}
		} else {
			this.startTime = Float.parseFloat(startHour);
		}
		
		this.startTimeDecimal = this.startTime % 1;
		
		// take Strings and transform to double points and make array
		pointArray = new ArrayList<Point>();
		
		String[] points = dataset.split(";");
		for (int i=0; i < points.length; i++) {
		    String[] point = points[i].split(",");
	        double xVal;
		    // Clock times become hours since the start and wrap past midnight, e.g. start 2:00 and
		    // "1:00" gives -1 + 24 = 23.
		    if (point[0].contains(":")) {
		        String[] timeParts = point[0].split(":");
		        xVal = Float.parseFloat(timeParts[0]);
		        xVal += (Integer.parseInt(timeParts[1]) / 60.0f);
		        if (timeParts.length > 2) {
		            xVal += (Integer.parseInt(timeParts[2]) / 3600.0f);
		        }
                xVal = xVal - this.startTime;
                if(xVal < 0) {
                    xVal += 24;
                }
                // A later point at the start's own clock time marks the end of the day, so the
                // trailing "2:00,OFF" in the usage example becomes x = 24 while the leading one
                // stays 0.
                if(xVal == 0 && i > 0){
                    xVal = 24;
                }
		    } else {
		        // Decimal x values are already hours since the start and are not wrapped.
		        xVal = Double.valueOf(point[0]);
		    }
		        
            // map duty status to its row on the range axis
            int yVal = 0;
            // The numeric codes run opposite to the rows, so "4" lands on row 1 (On Duty),
            // matching the range axis labels.
            switch(point[1].trim()) {
                case "ON":
                case "4" :
                    yVal = 1;
                    break;
                case "D":
                case "3" :
                    yVal = 2;
                    break;
                case "SB":
                case "2" :
                    yVal = 3;
                    break;
                case "OFF":
                case "1" :
                    yVal = 4;
                    break;
            }
            
            this.pointArray.add(new Point(xVal,yVal));
		}
		
		// Sorting lets pairs arrive in any order; makeAnnotationsFromPoints measures intervals
		// between neighbours and relies on ascending x.
		Collections.sort(pointArray, new PointComparator());
		
		// Must come after pointArray is filled, because setXYDataset and makeAnnotationsFromPoints
		// read it.
		this.chart = createChart(title, dataset);
	}
	
    public void outputJPEG(String filePath) {
        if ( filePath == null )
            filePath = "./HOSchart.jpeg";
        
        System.out.println("Output to: " + filePath);         
        File outFile = new File(filePath);
        try {
            // The image is 1000 pixels wide; the totals are drawn at x = 940, inside the 100-pixel
            // right padding that createChart sets.
            BufferedImage chartImage = chart.createBufferedImage(1000, 300, BufferedImage.TYPE_INT_RGB, null);
            Graphics2D g = (Graphics2D)chartImage.getGraphics();
            
            Font totalFont = chart.getTitle().getFont().deriveFont(Font.BOLD);
            Map<TextAttribute, Integer> underlineAttributes = new HashMap<TextAttribute, Integer>();
            underlineAttributes.put(TextAttribute.UNDERLINE,
                    TextAttribute.UNDERLINE_ON);
            
            // Rounds to at most two decimals and drops trailing zeros, e.g. 6.1667 gives "6.17"
            // and 5.0 gives "5".
            DecimalFormat df = new DecimalFormat("##.##");
            df.setRoundingMode(RoundingMode.HALF_UP);

            TextBlock tb = new TextBlock();
            tb.addLine(new TextLine("Totals", totalFont.deriveFont(underlineAttributes), Color.BLUE));
            tb.draw(g, 940, 5, TextBlockAnchor.TOP_CENTER);

            tb = new TextBlock();
            // Off Duty is row 4, which sits at the top of the range axis, so its total is drawn
            // highest, and the others follow down the rows.
            tb.addLine(new TextLine(df.format(total4), totalFont, Color.DARK_GRAY));
            tb.draw(g, 940, 50, TextBlockAnchor.TOP_CENTER);

            tb = new TextBlock();
            tb.addLine(new TextLine(df.format(total3), totalFont, Color.DARK_GRAY));
            tb.draw(g, 940, 110, TextBlockAnchor.TOP_CENTER);

            tb = new TextBlock();
            tb.addLine(new TextLine(df.format(total2), totalFont, Color.DARK_GRAY));
            tb.draw(g, 940, 170, TextBlockAnchor.TOP_CENTER);

            tb = new TextBlock();
            tb.addLine(new TextLine(df.format(total1), totalFont, Color.DARK_GRAY));
            tb.draw(g, 940, 230, TextBlockAnchor.TOP_CENTER);

            // try-with-resources closes the stream even when encoding fails; any IOException
            // leaves the method as UncheckedIOException.
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                EncoderUtil.writeBufferedImage(chartImage,"jpeg",fos);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
	/**
	 * Builds one series from pointArray, adding startTimeDecimal to each x so points line up with
	 * the shifted domain axis; it replaces any earlier xyData.
	 */
	public void setXYDataset(String dataset, String name) {
		XYSeries series = new XYSeries(name);
		
		for (Point point: pointArray) {
			series.add(point.x + startTimeDecimal, point.y);
		}

		XYSeriesCollection seriesCollection = new XYSeriesCollection();
		seriesCollection.addSeries(series);
		this.xyData = seriesCollection;
	}
	
	private JFreeChart createChart(String title, String dataset) {
		XYPlot plot = new XYPlot();
		
		XYStepRenderer renderer = new XYStepRenderer();
		// Fills xyData here; it is attached to the plot further down, with plot.setDataset.
		setXYDataset(dataset, "HOSDataSet");
				
		// show shapes at the data points
		renderer.setBaseShapesVisible(true);
		renderer.setSeriesPaint(0, Color.black);
		renderer.setSeriesStroke(0, new BasicStroke(2.0f));

		// manage the tool tip generation
		renderer.setBaseToolTipGenerator(new StandardXYToolTipGenerator());
		renderer.setDefaultEntityRadius(6);
		plot.setRenderer(renderer);
		// SymbolAxis labels values by index, so 1 to 4 show the four statuses; the empty ends at 0
		// and 5 fall outside the 0.5 to 4.5 range.
		String[] status = {"","On Duty","Driving","Sleeper Berth","Off Duty",""};
		SymbolAxis rangeAxis = new SymbolAxis("",status);
		
		rangeAxis.setTickUnit(new NumberTickUnit(1));
		rangeAxis.setTickLabelFont(rangeAxis.getTickLabelFont().deriveFont(Font.BOLD, 12f));
		rangeAxis.setRange(0.5, 4.5);
		
		plot.setRangeAxis(rangeAxis);
		
		NumberAxis domainAxis = new NumberAxis("");
		domainAxis.setTickUnit(new NumberTickUnit(1));
		domainAxis.setMinorTickMarksVisible(true);
		domainAxis.setMinorTickCount(4);
		domainAxis.setTickLabelFont(domainAxis.getTickLabelFont().deriveFont(Font.BOLD, 11f));
		domainAxis.setNumberFormatOverride(new HOSNumberFormat());
		// Spans exactly 24 hours; with the offset, integer tick values match whole clock hours.
		domainAxis.setRange(this.startTimeDecimal, 24+this.startTimeDecimal);
		plot.setDomainAxis(domainAxis);
		
		// Also resets and computes the four totals as a side effect.
		makeAnnotationsFromPoints(dataset, plot);
		plot.setDataset(xyData);
		
		JFreeChart chart = new JFreeChart(title, plot);

		plot.setBackgroundPaint(Color.black);
		plot.setBackgroundAlpha(0.14f);
		plot.setDomainGridlinesVisible(true);
		plot.setDomainGridlinePaint(Color.black);
		plot.setRangeGridlinesVisible(false);
		plot.setRangeGridlinePaint(Color.black);
		plot.setDomainMinorGridlinesVisible(true);
		plot.setDomainMinorGridlinePaint(new Color(160,160,160));
		chart.setPadding(new RectangleInsets(0,0,0,100));
        chart.removeLegend();

		return chart;
	}
	
	/**
	 * Walks the sorted points, measuring how long each status lasted until the next change, adds
	 * that to the totals and labels the stretch at its midpoint. For the usage example with start
	 * 2:00 the points are (0,4), (6.17,1), (7.42,2), (17,1), (17.5,4), (24,4), giving Off Duty
	 * 6.17 and 6.5, On Duty 1.25 and 0.5, and Driving 9.58, which sum to 24.
	 */
	private void makeAnnotationsFromPoints(String dataset, XYPlot plot) {

		// A lastY of 0 means no status has been seen yet.
		Double lastX = 0.0, lastY = 0.0, priorToLastY = 0.0, endX = 0.0;
		total1 = total2 = total3 = total4 = 0.0f;
		
        DecimalFormat df = new DecimalFormat("##.##");
		df.setRoundingMode(RoundingMode.HALF_UP);

		for (Point point : pointArray) {
			double interval;
			// Set before the skip below, so a run of same-status points still moves the end of the
			// final stretch forward.
			endX = point.x;
			
			if (lastY == point.y)
				// skip over no change in y-value
				continue;

			// The first point seeds the status. If it lies after x = 0, the time from 0 up to it
			// is counted as that same status.
			if (lastY == 0.0)
				lastY = point.y;
			if (point.x == lastX)
				// skip over nothing to draw
				continue;
			
            // ignore change if interval is 0 or negative
            interval = point.x - lastX;
            if (interval > 0) {
    			// add duration
    			if (lastY == 1.0)
    				total1 += interval;
    			else if (lastY == 2.0)
    				total2 += interval;
    			else if (lastY == 3.0)
    				total3 += interval;
    			else if (lastY == 4.0)
    				total4 += interval;
    			
			    String textVal = df.format(interval);
			    // Labels normally sit 0.1 above the row. When both the previous and the next row
			    // have larger values, the steps come down from above, so the label moves 0.3 below
			    // the line.
			    double yOffset = 0.1;
			    if ((point.y > lastY) && (priorToLastY > lastY))
			        yOffset = -0.3;
			    			                    
                // don't make annotations if interval < 0.5 because they will collide 
    			if (interval >= 0.5) {
    			    // Stretches of an hour or more use the default 10-point font; stretches from
    			    // 0.5 up to 1 hour use 8 points.
    			    if (interval >= 1) {
    			        makeAnnotation(plot, textVal,
                            (lastX+point.x)/2.0+this.startTimeDecimal,
    			                lastY+yOffset);
    			    } else {
    			        makeAnnotation(plot, textVal,
                            (lastX+point.x)/2.0+this.startTimeDecimal,
    			                lastY+yOffset,
    			                8.0f);
    			    }
                }
            }
			
			// These advance only when a stretch is closed, so skipped same-status points do not
			// split it.
			priorToLastY = lastY;
			lastX = point.x;
			lastY = point.y;
		}
		
		// add last data point annotation if needed
		if (lastX != 24.0) {
			double interval = endX - lastX;
			if (interval > 0) {
			
    			// add duration
    			if (lastY == 1.0)
    				total1 += interval;
    			else if (lastY == 2.0)
    				total2 += interval;
    			else if (lastY == 3.0)
    				total3 += interval;
    			else if (lastY == 4.0)
    				total4 += interval;
			    
			    String textVal = df.format(interval);
			    double yOffset = 0.1;
                // No step follows the final stretch, so only the previous row decides the offset.
                if (priorToLastY > lastY)
                    yOffset = -0.3;
    			// don't make annotations if interval < 0.5 because they will collide
    			if (interval >= 0.5) {
                    if (interval >= 1) {
                        makeAnnotation(plot, textVal,
                                (lastX+endX)/2.0+this.startTimeDecimal,
                                lastY+yOffset);
                    } else {
    			        makeAnnotation(plot, textVal,
                            (lastX+endX)/2.0+this.startTimeDecimal,
                            lastY+yOffset,
                            8.0f);
                    }
                }
			}
		}
	}
	
	/**
	 * Uses a 10-point font.
	 */
	private void makeAnnotation(XYPlot plot, String textString,
			double x, double y) {
	    makeAnnotation(plot, textString, x, y, 10.0f);
	}
	
    private void makeAnnotation(XYPlot plot, String textString,
            double x, double y, float fontSize) {
        XYTextAnnotation annotation = new XYTextAnnotation(
				textString, x, y);
		// BOTTOM_CENTER puts the text just above its point, on a white box.
		annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
		annotation.setPaint(Color.black);
		annotation.setBackgroundPaint(Color.white);
		annotation.setFont(annotation.getFont().deriveFont(Font.BOLD, fontSize));
		plot.addAnnotation(annotation);
	}
	
	/**
	 * Turns a shifted axis value into a clock label: the value plus startTime minus
	 * startTimeDecimal, truncated to an hour, wrapped to 0 to 23, then folded to 12-hour form,
	 * with 0 shown as "Mid_nt" and 12 as "Noon".
	 */
	private class HOSNumberFormat extends NumberFormat {

        private static final long serialVersionUID = 1428769400069046456L;

        @Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// e.g. start 13.5, tick 1 gives (long)(1 + 13.5 - 0.5) = 14, which becomes 2; tick 11
			// gives 24, which wraps to 0 and prints "Mid_nt".
			long hour = (long) (number + startTime - startTimeDecimal);
			if (hour >= 24)
				hour -= 24;
			if (hour > 12)
				hour -= 12;
			if (hour == 0)
				toAppendTo.append("Mid_nt");
			else if (hour == 12)
				toAppendTo.append("Noon");
			else if (hour < 12)
				toAppendTo.append(Long.toString(hour));
			else
				toAppendTo.append(Long.toString(hour - 12));	
				
			return toAppendTo;
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			// Long values take the same path as doubles.
			return format((double)number, toAppendTo, pos);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			// Returns null for every input.
			return null;
		}
		
	}

    /**
     * Any argument starting with -v or -? prints the version and returns before other checks.
     * Otherwise args[0] is the data, args[1] the start time and the optional args[2] the output
     * path.
     */
    public static void main(String[] args) {
        String filePath  = null;
       
        //  Check if version was requested
        for ( int i = 0; i < args.length; i++ ) {
            if ( args[i].startsWith("-v") || args[i].startsWith("-?") ) {
                System.out.println("HOSchart version " + VERSION);
                return;
            }
        }
        
        // With fewer than two arguments, prints usage and exits with status 1.
        if ( args.length < 2 ) {
            usage();
            System.exit(1);
        }
        
        if ( args.length > 2 )
            filePath = args[2];

        HOSChart chart = new HOSChart("Duty Status Grid", args[0], args[1]);
        chart.outputJPEG(filePath);
    }

    /**
     * Writes to standard error; the program name comes from the PROGRAM_NAME environment variable
     * and prints as "null" when that is unset.
     */
    public static void usage() {
        System.err.println("Usage:");
        System.err.println("\t" + System.getenv("PROGRAM_NAME") + " -v" );
        System.err.println("\t\tPrint version number");
        System.err.println("");
        System.err.println("\t" + System.getenv("PROGRAM_NAME") + " data startTime [filePath]");
        System.err.println("\t\tGenerate HOS graph using data passed in");
        System.err.println("");
        System.err.println("\tdata (required)");
        System.err.println("\t\tString of semi-colon (;) separated pairs where the pairs");
        System.err.println("\tare comma separated pairs of strings in the form x,y. These");
        System.err.println("\trepresent hours of service duty status changes.  x is the");
        System.err.println("\thour respective to the 24 hour start time (if decimal) or");
        System.err.println("\ttime of the event (24 hr format with colon between hr and minute).");
        System.err.println("\ty is the duty status.  For y, the values can be a number or abbreviation.");
        System.err.println("\tare the following:");
        System.err.println("\t4 - ON  - On duty, not driving");
        System.err.println("\t3 - D   - Driving");
        System.err.println("\t2 - SB  - Sleeper Berth");
        System.err.println("\t1 - OFF - Off duty");
        System.err.println("");
        System.err.println("\tstartTime (required)");
        System.err.println("\t\tHour into day of 24 hour start time in 24 hr format");
        System.err.println("\trepresented as a decimal or 24 hr with colon.  e.g. 1:30 PM ");
        System.err.println("\twould be '13.5' or '13:30'");
        System.err.println("");
        System.err.println("\tfilePath (optional)");
        System.err.println("\t\tFile path to use for output JPEG file.  Default: ./HOSchart.jpeg");
        System.err.println("");
        System.err.println("example:");
        System.err.println(System.getenv("PROGRAM_NAME") + " '2:00,OFF;8:10,ON;9:25,D;19:00,ON;19:30,OFF;2:00,OFF' '2:00'");
    }
    
}
