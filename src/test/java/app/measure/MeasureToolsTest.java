package app.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;


import com.mimero.measurekit.USMarkView;

import app.dsc.ScanResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Each tool is placed as the viewers do: added to a MarkLayer, given points and a scale, drawn. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MeasureToolsTest {
    MarkLayer layer;

    /** Boot as MyApplication does: units, text size, the five mark icons, a 1160 x 1000 mark view. */
    static void boot() {
        Context context = RuntimeEnvironment.getApplication();
        GraphicItem.init(context);
        MeasureItem.setBaseTextSize(14 * GraphicItem.spUnit);
        Bitmap[] marks = new Bitmap[5];
        Bitmap[] highlighted = new Bitmap[5];
        for (int i = 0; i < 5; i++) {
            marks[i] = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
            highlighted[i] = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        }
        USMarkView.setNormalMarks(marks);
        USMarkView.setHighlightMarks(highlighted);
        new USMarkView(context).layout(0, 0, 1160, 1000);
        MarkGroup.setSharedBounds(new MeasureItem.HitBox(900, 20, 180, 70));
    }

    @Before
    public void setUp() {
        boot();
        layer = new MarkLayer();
    }

    /** Draws the layer and returns the text lines it wrote. */
    List<String> drawTexts() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1160, 1000, Bitmap.Config.ARGB_8888));
        layer.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            texts.add(shadow.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    static void points(MeasureItem item, float... xy) {
        for (int i = 0; i < xy.length; i += 2) item.addPoint(new PointF(xy[i], xy[i + 1]));
    }

    static LineMeasure line(float lengthPx, float scale2) {
        LineMeasure lm = new LineMeasure();
        points(lm, 100, 100, 100 + lengthPx, 100);
        lm.setScale2(scale2);
        return lm;
    }

    @Test
    public void unitsComeFromTheDisplay() {
        Context context = RuntimeEnvironment.getApplication();
        float density = context.getResources().getDisplayMetrics().density;
        assertEquals(density, GraphicItem.dpUnit, 1e-6);
        assertEquals(context.getResources().getDisplayMetrics().scaledDensity, GraphicItem.spUnit, 1e-6);
        assertTrue(GraphicItem.minSpacing > 0);
    }

    @Test
    public void twoPointDistanceInMm() {
        // 30-40-50 triangle: 50 px at 0.2 mm per px is 10 mm
        LineMeasure lm = new LineMeasure();
        points(lm, 10, 10, 40, 50);
        lm.setScale2(0.2f);
        layer.addItem(lm);
        assertEquals(10f, lm.getLength(), 1e-4);
        assertTrue(drawTexts().contains("Length: 10.0mm"));
    }

    @Test
    public void freeTraceAreaAndTwoAreaRatio() {
        // a 110 px square at 0.1 mm per px: 11 x 11 grid nodes, 1.21 cm2
        AreaMeasureTool area = new AreaMeasureTool();
        layer.addItem(area);
        area.setScale2(0.1f);
        points(area, 95, 95, 205, 95, 205, 205, 95, 205);
        assertTrue(!area.isComplete());
        area.finish();
        assertTrue(area.isComplete());
        assertTrue(drawTexts().contains("Area: 1.21cm\u00B2"));
        // a point after closing starts a new outline
        area.addPoint(new PointF(10, 10));
        assertTrue(!area.isClosed());
        assertEquals(1, area.getPoints().size());

        // two outlines: 1.21 and 0.36 cm2 differ by 70.2 % of the larger
        layer = new MarkLayer();
        AreaMeasure2 two = new AreaMeasure2();
        layer.addItem(two);
        two.setScale2(0.1f);
        points(two, 95, 95, 205, 95, 205, 205, 95, 205);
        two.close();
        assertTrue(!two.isComplete());
        points(two, 295, 95, 355, 95, 355, 155, 295, 155);
        two.close();
        assertTrue(two.isClosed());
        List<String> texts = drawTexts();
        assertTrue(texts.toString(), texts.contains("Area1: 1.21cm\u00B2"));
        assertTrue(texts.contains("Area2: 0.36cm\u00B2"));
        assertTrue(texts.contains("Area difference: 70.2%"));
    }

    @Test
    public void angleFromThreePoints() {
        AngleMeasure right = new AngleMeasure();
        points(right, 300, 300, 500, 300, 300, 100);
        layer.addItem(right);
        assertEquals(90f, right.computeAngle(), 1e-3);
        assertTrue(drawTexts().contains("Angle: 90.0\u00B0"));

        AngleMeasure half = new AngleMeasure();
        points(half, 300, 300, 500, 300, 500, 100, 900, 900);   // the 4th point is ignored
        assertEquals(45f, half.computeAngle(), 1e-3);
        assertEquals(0f, new AngleMeasure().computeAngle(), 0);
    }

    @Test
    public void heartRateFromTwoCursors() throws Exception {
        HeartRateTool hr = new HeartRateTool();
        points(hr, 400, 900, 100, 900);
        // 300 px at 200 px per second is 1.5 s for two beats: 80 bpm
        hr.setOffsetRatio(200);
        layer.addItem(hr);
        assertEquals(80f, hr.getHeartRate(), 1e-3);
        JSONObject json = hr.toJson();
        assertEquals(80.0, json.getJSONObject("human_pw_heart2").getDouble("human_pw_heart2"), 1e-3);
        assertEquals(0f, new HeartRateTool().getHeartRate(), 0);
    }

    @Test
    public void flowTraceWithBothCursorsRightOfTheWaveform() {
        // 1000 samples over the 1000 px trace left of the 160 px margin; both cursors in the margin
        FlowTrace trace = new FlowTrace();
        trace.setCurve(new int[1000]);
        points(trace, 1050, 900, 1100, 900);
        layer.addItem(trace);
        assertTrue(drawTexts().contains("TAMEAN: 0.0cm/s"));
    }

    @Test
    public void mModeSlopeFromTwoPoints() {
        SlopeMeasure slope = new SlopeMeasure();
        points(slope, 400, 800, 100, 900);
        // 100 px deep at 0.2 mm per px is 20 mm; 300 px at 200 px per second is 1.5 s
        slope.setScale2(0.2f);
        slope.setOffsetRatio(200);
        layer.addItem(slope);
        assertEquals(13.333f, slope.getSlope(), 1e-3);
        assertTrue(drawTexts().contains("Slope: 13.3mm/s"));
    }

    @Test
    public void markerVelocityAboveTheBaseline() {
        // baseline level 2 is 850 px in a 1000 px view; 250 px above it at 0.1 cm/s per px
        MarkerTool marker = new MarkerTool();
        points(marker, 500, 600);
        marker.setLineWidth(2);
        marker.setRatio(0.1f);
        layer.addItem(marker);
        assertTrue(drawTexts().contains("V: 25.0cm/s"));
        // dragged below the baseline: 50 px under it is -5 cm/s
        marker.hitTest(new PointF(500, 600));
        marker.moveTo(500, 900);
        assertEquals(-5f, marker.getVelocity(), 1e-4);
    }

    @Test
    public void volumeFromThreeSections() {
        VolumeMeasure vol = new VolumeMeasure();
        vol.addSection(line(50, 0.2f));     // 10 mm
        vol.addSection(line(100, 0.2f));    // 20 mm
        assertEquals(0f, vol.computeVolume(), 0);
        vol.addSection(line(150, 0.2f));    // 30 mm
        // 0.52 * 10 * 20 * 30 mm3 = 3.12 ml
        assertEquals(3.12f, vol.computeVolume(), 1e-4);
        layer.addItem(vol);
        assertTrue(drawTexts().contains("Volume: 3.12ml"));
        // a fourth section drops the oldest: 0.52 * 20 * 30 * 40 / 1000
        vol.addSection(line(200, 0.2f));
        assertEquals(12.48f, vol.computeVolume(), 1e-3);
    }

    @Test
    public void fetalWeightFromBpd() {
        WeightOverlay w = new WeightOverlay();
        points(w, 100, 100, 500, 100);
        w.setScale2(0.2f);                  // 80 mm
        layer.addItem(w);
        List<String> texts = drawTexts();
        assertTrue(texts.contains("BPD: 80.0mm"));
        assertTrue(texts.contains("EFW: 2000.0g"));
        // below about 57.8 mm the formula gives no weight
        w.setScale2(0.125f);                // 50 mm
        texts = drawTexts();
        assertTrue(texts.contains("BPD: 50.0mm"));
        assertTrue(texts.contains("--"));
    }

    @Test
    public void gestationalAgeAndDueDateFromLength() {
        GestationItem g = new GestationItem();
        g.setMode(GestationItem.MODE_BPD);
        points(g, 100, 100, 200, 100);
        g.setScale2(0.2f);                  // 20 mm
        layer.addItem(g);
        long before = System.currentTimeMillis();
        List<String> texts = drawTexts();
        long after = System.currentTimeMillis();
        // GA = 20 + 1.5 * 20 = 50 days, EDD = today + the 280 - 50 days left
        assertTrue(texts.contains("GA: 50d"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        long days230 = 230L * 24 * 3600 * 1000;
        assertTrue(texts.toString(), texts.contains("EDD: " + f.format(new Date(before + days230)))
                || texts.contains("EDD: " + f.format(new Date(after + days230))));
        // The sac overlay: (2.0 cm + 0.1) / 0.14 = 15 days, so 265 days are left
        FetalAgeOverlay sac = new FetalAgeOverlay();
        sac.updateEstimates(20);
        long days265 = 265L * 24 * 3600 * 1000;
        assertTrue(sac.eddText, sac.eddText.equals("EDD: " + f.format(new Date(before + days265)))
                || sac.eddText.equals("EDD: " + f.format(new Date(System.currentTimeMillis() + days265))));

        // FL: 37.7 + 4.523 * 20 = 128.2 days; HC out of its range gives "--"
        g.setMode(GestationItem.MODE_FL);
        g.computeDates(20);
        assertEquals("GA: 128d", g.ggaText);
        g.setMode(GestationItem.MODE_HC);
        g.computeDates(40);                 // 3 + 2.5 * 40 = 103 > 58
        assertEquals("--", g.ggaText);
        assertEquals("--", g.eddText);
    }

    @Test
    public void spectrumPsEdRiPi() {
        // 1000 samples over a 1000 px trace; baseline level 2 is sample 64, 850 px in a 1000 px view
        int[] curve = new int[1000];
        for (int i = 0; i < curve.length; i++) curve[i] = i < 200 ? 0 : 32;
        SpectrumVelocityTool svt = new SpectrumVelocityTool();
        svt.setCurve(curve);
        svt.setPeak(new int[] {100, 300, 500});   // mean-velocity interval 100..500
        svt.setSd(new int[] {100, 300});          // S at sample 100, D at sample 300
        svt.setLineWidth(2);
        svt.setRatio(0.1f);                       // cm/s per px
        layer.addItem(svt);
        List<String> texts = drawTexts();
        // S: sample 0 is 150 px above the baseline, 15 cm/s; D: sample 32 is 75 px above, 7.5 cm/s
        assertTrue(texts.toString(), texts.contains("PS: 15.0cm/s"));
        assertTrue(texts.contains("ED: 7.5cm/s"));
        assertTrue(texts.contains("S/D: 2.0"));
        assertTrue(texts.contains("RI: 0.5"));
        // mean over 100..500 is 9.35 cm/s, so PI = 7.5 / 9.35
        assertTrue(texts.contains("PI: 0.8"));
        assertEquals(5, svt.getLineCount());

        // without the PW data the cursors sit at the centre and PI shows "--"
        layer = new MarkLayer();
        SpectrumVelocityTool bare = new SpectrumVelocityTool();
        layer.addItem(bare);
        assertTrue(drawTexts().contains("PI: --"));
        assertEquals(1160 / 2f, bare.startHandle.x, 0);
    }

    @Test
    public void mModeHeartRateFromTheLineTimesUnderTwoCursors() {
        // the scan-marker menu item: one value per M-mode line of the frame's history, then the
        // cursors' share of the view width picks the lines; 100 lines, 30 ms apart
        ScanResult.ScanHistory history = new ScanResult.ScanHistory();
        for (int i = 0; i < 100; i++) history.addLine(new ScanResult.ScanLine(new byte[512], i, new Date(30L * i)));
        HeartRateTool2 hr = new HeartRateTool2();
        hr.setViewWidth(1000);
        for (ScanResult.ScanLine line : history.getLines()) hr.addValue(line.getDate());
        points(hr, 300, 900, 700, 900);
        layer.addItem(hr);
        // lines 30 and 70 are 1.2 s apart, two beats: 100 bpm
        assertTrue(drawTexts().contains("HR：100bpm"));
    }

    @Test
    public void curveReportsTheVesselAngleOfItsTwoPoints() {
        CurveMeasure curve = new CurveMeasure();
        final float[] reported = {Float.NaN};
        curve.setAngleListener(angle -> reported[0] = angle);
        curve.startPoint = new MeasureItem.Handle(100, 300, 0);
        curve.endPoint = new MeasureItem.Handle(200, 300, 0);
        layer.addItem(curve);
        // the PW viewer finds it as the movable item
        assertTrue(layer.findMirrored() == curve);
        assertTrue(curve.hitTest(new PointF(200, 300)) == curve);
        curve.moveTo(200, 200);
        assertEquals(-45f, reported[0], 1e-4);
    }
}
