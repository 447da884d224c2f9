package app.raster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tiles.DirectoryLocation;

/** Elevations read from the one-degree .hgt cells of a folder, as the offline elevation source reads them. */
public class GridInterpolatorTest {
    private static final int SIDE = 21;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A plane rising 2 m a column to the east and falling 3 m a row to the south; row 0 is north. */
    private static short plane(int row, int col) {
        return (short) (1000 + 2 * col - 3 * row);
    }

    private interface Samples {
        short at(int row, int col);
    }

    private static void writeCell(OutputStream out, Samples samples) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        for (int row = 0; row < SIDE; row++) {
            for (int col = 0; col < SIDE; col++) {
                data.writeShort(samples.at(row, col));
            }
        }
        data.flush();
    }

    private void writeCell(String name, Samples samples) throws IOException {
        try (OutputStream out = new FileOutputStream(new File(folder.getRoot(), name))) {
            writeCell(out, samples);
        }
    }

    private static double expected(double latFraction, double lngFraction) {
        double col = lngFraction * SIDE, row = (1 - latFraction) * SIDE;
        return 1000 + 2 * col - 3 * row;
    }

    @Test
    public void elevationInsideACellOfAFolder() throws IOException {
        writeCell("N46E014.hgt", GridInterpolatorTest::plane);
        GridInterpolator dem = new GridInterpolator(new DirectoryLocation(folder.getRoot()));

        assertEquals(expected(0.5, 0.5), dem.interpolate(46.5, 14.5), 1e-6);
        assertEquals(expected(0.3, 0.6), dem.interpolate(46.3, 14.6, GridInterpolator.InterpolationMode.BILINEAR), 1e-6);
        assertFalse(GridInterpolator.isValid(dem.interpolate(45.5, 14.5)));
    }

    @Test
    public void cellsAreFoundInsideZipFiles() throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder.getRoot(), "alps.zip")))) {
            zip.putNextEntry(new ZipEntry("dem/S12W077.hgt"));
            writeCell(zip, GridInterpolatorTest::plane);
            zip.closeEntry();
        }
        GridInterpolator dem = new GridInterpolator(new DirectoryLocation(folder.getRoot()));

        assertEquals(expected(0.5, 0.25), dem.interpolate(-12 + 0.5, -77 + 0.25), 1e-6);
    }

    @Test
    public void missingSampleNearThePointGivesNoElevation() throws IOException {
        writeCell("N46E014.hgt", (row, col) -> row == 10 && col == 11 ? (short) -32768 : plane(row, col));
        GridInterpolator dem = new GridInterpolator(new DirectoryLocation(folder.getRoot()));

        // Column 10.5 and row 10.5: the cell's corners are rows 10-11 and columns 10-11.
        assertFalse(GridInterpolator.isValid(dem.interpolate(46.5, 14.5)));
    }

    /** Rows above a cell's first row belong to the cell to the north, never to the one to the south. */
    @Test
    public void samplesPastTheTopEdgeComeFromTheNorthernCell() throws IOException {
        writeCell("N46E014.hgt", GridInterpolatorTest::plane);
        writeCell("N45E014.hgt", (row, col) -> (short) 5000);
        GridInterpolator dem = new GridInterpolator(new DirectoryLocation(folder.getRoot()));

        // Near the northern edge bicubic needs the row above; without a northern cell the
        // bilinear value of the plane stands.
        assertEquals(expected(0.99, 0.5), dem.interpolate(46.99, 14.5), 1e-6);
    }

    /** Columns past a cell's last one come from the cell to the east; the cell's own columns still come from the cell. */
    @Test
    public void samplesPastTheEastEdgeLeaveTheCellsOwnSamplesAlone() throws IOException {
        writeCell("N46E014.hgt", GridInterpolatorTest::plane);
        writeCell("N46E015.hgt", (row, col) -> plane(row, col + SIDE));
        GridInterpolator dem = new GridInterpolator(new DirectoryLocation(folder.getRoot()));

        assertEquals(expected(0.5, 0.99), dem.interpolate(46.5, 14.99), 1e-6);
    }
}
