/*
 * Checks the decimal number type behind the loading bar and ship movement: base 10 parsing,
 * printing, arithmetic, NaN, rounding and comparison. The helper n parses every literal, and
 * barWidth drives a LoadingScreen to read back the bar width it draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The decimal arithmetic behind the loading bar and every ship's movement. */
public class BigNumberTest {

    @Test
    public void parseAndToStringKeepSignFractionAndExponent() {
        // The exponent is folded into the digits: -12.5e3 moves the point three places to give
        // -12500.
        assertEquals("-12500", n("-12.5e3").toString());
        assertEquals("0.001", n("0.001").toString());
        assertEquals("-3.14", n("-3.14").toString());
        assertEquals("1200", n("12E2").toString());
        // Large whole numbers print in exponent form, while 12500 and 1200 above stay plain.
        assertEquals("1.2345E7", n("12345000").toString());
        assertEquals("3.0E10", n("3e10").toString());
        // Both inputs keep 19 significant digits: here the leading zero does not count, and below,
        // nine whole digits leave ten after the point.
        assertEquals("0.1234567890123456789", n("0.12345678901234567890123").toString());
        assertEquals("123456789.0123456789", n("123456789.01234567891").toString());
    }

    @Test(timeout = 10000)
    public void arithmeticLinesUpExponentsAndDivisionByZeroIsNaN() {
        assertEquals("503", n("5e2").add(n("3")).toString());
        assertEquals("1200.001", n("0.001").add(n("1200")).toString());
        assertEquals("1.25", n("1.5").subtract(n("0.25")).toString());
        assertEquals("-10", n("2.5").multiply(n("-4")).toString());
        assertEquals("0.25", n("1").divide(n("4")).toString());
        // Division by zero gives NaN, and the next lines expect NaN to pass through add from
        // either side and to compare false.
        assertEquals("NaN", n("1").divide(n("0")).toString());
        BigNumber nan = n("1").divide(n("0"));
        assertEquals("NaN", nan.add(n("1")).toString());
        assertEquals("NaN", n("1").add(nan).toString());
        assertFalse(n("1").isGreaterThan(nan));
    }

    @Test
    public void wholeUnitsRoundTowardsZeroOrDown() {
        // floor goes down to -16, truncate goes toward zero to -15, and toInt truncates -2.7 to
        // -2.
        assertEquals("-16", BigNumber.floor(n("-15.7")).toString());
        assertEquals("-15", BigNumber.truncate(n("-15.7")).toString());
        assertEquals("15", BigNumber.floor(n("15.7")).toString());
        assertEquals(-2, BaseCanvas.toInt(n("-2.7")));
        assertEquals("2.5", BigNumber.abs(n("-2.5")).toString());
        assertTrue("a fraction below one does not move a ship", BigNumber.ONE.isGreaterThan(n("0.999")));
        assertFalse("one whole unit does", BigNumber.ONE.isGreaterThan(n("1.0")));
    }

    @Test
    public void theLoadingBarFillsItsFrameInProportion() {
        Phone.start();
        assertEquals("no bar at 0 percent", 0, barWidth(0));
        // 176 / 2 is 88, and 88 * 30 / 101 is 2640 / 101, which integer division cuts to 26.
        assertEquals((176 / 2) * 30 / 101, barWidth(30));
        assertEquals("the full bar fills the frame's inside", 176 / 2 - 1, barWidth(100));
    }

    /** The width LoadingScreen draws for a progress on a 176 pixel wide screen. */
    private static int barWidth(int progress) {
        LoadingScreen bar = new LoadingScreen(Phone.start(), true, 176, 220);
        bar.setGraphics(Image.createImage(176, 220).getGraphics());
        bar.setProgress(progress);
        bar.start();
        long end = System.currentTimeMillis() + 3000;
        String text = null;
        // Polls every 5 ms for up to 3 seconds until displayText holds a number with no decimal
        // point; if it never does, parseInt below fails.
        while ((text == null || text.indexOf('.') != -1) && System.currentTimeMillis() < end) {
            Phone.sleep(5);
            text = (String) Phone.get(bar, "displayText");
        }
        int width = Integer.parseInt(text);
        bar.setProgress(100);
        return width;
    }

    private static BigNumber n(String value) {
        return BigNumber.parse(value, 10);
    }
}
