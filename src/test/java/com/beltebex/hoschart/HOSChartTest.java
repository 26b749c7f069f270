/*
 * Tests HOSChart by calling its main entry with command-line style arguments, and by building
 * charts directly and reading their private fields through reflection. Checks cover the saved
 * image size, the version flags, the usage message from a child JVM, per-status hour totals, time
 * parsing and wrapping, status codes, and how a decimal start time shifts the hour axis.
 */
package com.beltebex.hoschart;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.NumberFormat;

import javax.imageio.ImageIO;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HOSChartTest {

    /**
     * Each time,status pair is separated by a semicolon, and the last pair repeats the start time
     * to close the day; from 2:00, Off Duty is 8:10 minus 2:00 (6.17) plus 19:30 to 2:00 (6.5),
     * which gives 12.67.
     */
    private static final String EXAMPLE = "2:00,OFF;8:10,ON;9:25,D;19:00,ON;19:30,OFF;2:00,OFF";
    /**
     * Times are decimal hours and statuses are digits, where 1 is Off Duty, 2 Sleeper Berth, 3
     * Driving and 4 On Duty; Driving is 5.5 to 11 plus 15.25 to 24, which gives 14.25.
     */
    private static final String DECIMAL_DAY = "0,1;5.5,3;11,2;14,4;15.25,3;24,1";

    @TempDir
    Path dir;

    /**
     * setAccessible lets the test read a field by name whatever its access modifier.
     */
    private static Object field(HOSChart chart, String name) throws Exception {
        Field f = HOSChart.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(chart);
    }

    private static XYPlot plot(String data, String start) throws Exception {
        return ((JFreeChart) field(new HOSChart("t", data, start), "chart")).getXYPlot();
    }

    @Test
    public void chartIsWrittenAsJpeg() throws Exception {
        File out = dir.resolve("chart.jpeg").toFile();
        HOSChart.main(new String[] {EXAMPLE, "2:00", out.getPath()});
        BufferedImage image = ImageIO.read(out);
        // main is expected to write a 1000 by 300 image.
        assertEquals(1000, image.getWidth());
        assertEquals(300, image.getHeight());
    }

    @Test
    public void versionIsPrintedAndNoChartWritten() throws Exception {
        File out = dir.resolve("chart.jpeg").toFile();
        for (String flag : new String[] {"-v", "-?"}) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            PrintStream stdout = System.out;
            // System.out is restored in the finally block so a failing run does not leave later
            // output captured.
            System.setOut(new PrintStream(bytes, true, "UTF-8"));
            try {
                HOSChart.main(new String[] {EXAMPLE, "2:00", out.getPath(), flag});
            } finally {
                System.setOut(stdout);
            }
            assertEquals("HOSchart version 1.0.0.0", bytes.toString("UTF-8").trim());
            // The same path is reused for both flags, so it must still be absent after the second
            // flag.
            assertFalse(out.exists());
        }
    }

    @Test
    public void usageNamesProgramAndExitsOne() throws Exception {
        // A separate JVM runs the usage case because it ends the process with status 1, which
        // would stop the test runner if run in process.
        ProcessBuilder pb = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                HOSChart.class.getName(), "onlyone");
        // PROGRAM_NAME supplies the program name printed in the usage line.
        pb.environment().put("PROGRAM_NAME", "hoschart-test");
        Process p = pb.start();
        // stderr is read fully before waitFor so the child cannot block on a full pipe.
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(1, p.waitFor());
        assertTrue(err.contains("hoschart-test data startTime [filePath]"), err);
    }

    @Test
    public void totalsPerStatusCoverTheDay() throws Exception {
        // Off Duty, Sleeper Berth, Driving, On Duty; the second day ends on a change at 24 and has sleeper time
        Object[][] days = {
            {EXAMPLE, "2:00", new double[] {12.67, 0, 9.58, 1.75}},
            {DECIMAL_DAY, "13.5", new double[] {5.5, 3, 14.25, 1.25}}};
        for (Object[] day : days) {
            HOSChart chart = new HOSChart("t", (String) day[0], (String) day[1]);
            double[] totals = new double[4];
            for (int i = 0; i < 4; i++) {
                // The totals are Float fields named total1 to total4, read in reverse so that
                // index 0 holds total4 (Off Duty).
                totals[i] = (Float) field(chart, "total" + (4 - i));
            }
            assertArrayEquals((double[]) day[2], totals, 0.005, (String) day[0]);
            assertEquals(24, totals[0] + totals[1] + totals[2] + totals[3], 0.001);
        }
    }

    @Test
    public void clockTimesWrapPastMidnightAndEndAtTwentyFour() throws Exception {
        // From 22:00, 23:30:36 becomes 1.5 hours plus 36 seconds (0.01), giving 1.51, and 1:15
        // wraps past midnight to 3.25; the closing 22:00 becomes 24, not 0.
        XYDataset data = plot("22:00,OFF;23:30:36,D;1:15,ON;22:00,OFF", "22:00").getDataset();
        double[] expected = {0, 1.51, 3.25, 24};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], data.getXValue(0, i), 0.0001);
        }
    }

    @Test
    public void statusDigitsAndLettersGiveTheSameRows() throws Exception {
        for (String data : new String[] {"0,4;2,3;5,2;9,1", "0,ON;2,D;5,SB;9,OFF"}) {
            XYDataset rows = plot(data, "0").getDataset();
            double[] y = new double[4];
            for (int i = 0; i < y.length; i++) {
                y[i] = rows.getYValue(0, i);
            }
            // Digits 4, 3, 2 and 1 match ON, D, SB and OFF, which sit on rows 1 to 4.
            assertArrayEquals(new double[] {1, 2, 3, 4}, y, data);
        }
    }

    @Test
    public void decimalStartShiftsPointsAndLabelsHours() throws Exception {
        XYPlot plot = plot(DECIMAL_DAY, "13.5");
        // A start of 13.5 puts the axis on hour 13 and shifts points by 0.5, so 5.5 plots at 6.0;
        // axis value 1 is clock hour 14 (shown as "2"), 11 is hour 24, and 23 is hour 36 (noon).
        assertEquals(6.0, plot.getDataset().getXValue(0, 1), 0.0001);
        NumberFormat hours = ((NumberAxis) plot.getDomainAxis()).getNumberFormatOverride();
        assertEquals(0.5, plot.getDomainAxis().getLowerBound(), 0.0001);
        assertEquals("2", hours.format(1.0));
        assertEquals("Mid_nt", hours.format(11.0));
        assertEquals("Noon", hours.format(23.0));
    }
}
