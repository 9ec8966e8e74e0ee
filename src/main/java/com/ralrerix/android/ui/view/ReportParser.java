/*
 * Reads a graph description and its metadata from JSON with an Android JsonReader. The results go
 * into the controller's graph data, or stay on this object for the view to read through getters.
 * loadGraph calls parseGraph, which holds the graph data lock while it reads graph type, size,
 * units, formats, area shapes and a data string. parseUnits, parseUnit, parseInstructions and
 * parseInstruction then step down from units to single drawing instructions. The shared fields
 * currentIndex and instructionCount tie each instruction to the unit added last. loadShapes and
 * readMeta read a separate metadata object through parseMeta, which collects clickable areas and
 * tooltip, cache and selection settings. Each load method wraps the same input stream in a fresh
 * reader and reads from wherever that stream currently stands.
 */
package com.ralrerix.android.ui.view;

import logging.DebugLogger;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.JsonReader;
import com.ralrerix.android.ui.controller.GraphController;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The parse methods keep their progress in instance fields rather than in parameters. Because of
 * that, parseUnits, parseUnit and parseInstructions only produce correct unit indices when they
 * are nested the way parseGraph calls them: parseUnits around parseUnit, and parseUnit around
 * parseInstructions. The metadata fields and the graph fields are separate, so a metadata load and
 * a graph load can each fill their own results on the same instance.
 */
public class ReportParser
{
    // number of parsed instructions after which they are handed on to the controller
    public final int batchSize = 150;

    /**
     * Taken from the metadata key "cshowall". It starts as true in the constructor.
     * Boolean.parseBoolean turns any string other than "true", in any letter case, into false, so
     * a value such as "yes" or "1" gives false.
     */
    protected boolean showAll;
    /**
     * Set to true when the metadata holds either "tks" or "tty". No parse method ever sets it back
     * to false; only the constructor does. So after a metadata object that had one of those keys,
     * it stays true for the life of this parser.
     */
    protected boolean tooltipSet;
    /**
     * Each load method wraps this stream in a new UTF-8 reader. loadShapes and readMeta close
     * their JsonReader, and closing it closes the underlying InputStreamReader and therefore this
     * stream. After those calls, the stream cannot be read again.
     */
    public InputStream stream;
    /**
     * Index into the controller's unit list of the unit now being parsed. parseGraph sets it to -1
     * and parseUnits adds one before each unit, so the first unit gets 0, the second 1, and so on.
     * parseUnit and parseInstructions use it to address the unit they fill.
     */
    protected int currentIndex;
    /**
     * Counts the instructions read so far in the current unit only. parseUnits sets it to 0 before
     * each unit. parseInstructions compares it against multiples of 150 to decide when to tell the
     * controller that a batch of instructions is ready.
     */
    protected int instructionCount;
    /**
     * Stays -1 until a unit with a nonzero IsAnimated value is parsed; it then holds that unit's
     * index. Units from that index on are left out of the per-batch callbacks. Only the
     * constructor resets it to -1, so a second graph parse on the same parser keeps the earlier
     * value.
     */
    protected int firstAnimatedIndex;
    /**
     * Built by loadShapes, with one entry per metadata area and each entry's default selection
     * flag applied. It is null until loadShapes succeeds.
     */
    protected ArrayList<GraphShape> shapes;
    /**
     * Rebuilt from scratch on each parseShapes call, which reads the graph's own Areas array. The
     * same list is also returned to the caller.
     */
    protected ArrayList<GraphShape> shapeList;
    /**
     * Raw area entries parsed by parseMeta. loadShapes puts this field back to its previous value
     * once it has built its shapes, so only readMeta leaves the newly parsed entries here.
     */
    protected ArrayList<AreaEntry> areas;
    /**
     * Value of the metadata key "ck". It stays null if that key is absent.
     */
    protected String checkId;
    /**
     * Value of the metadata key "ckey". It stays null if that key is absent.
     */
    protected String cacheKey;
    /**
     * Value of the metadata key "infowindowTarget". It stays null if that key is absent.
     */
    protected String infoWindowTarget;
    /**
     * Value of the metadata key "tks". It stays null if only "tty" or neither key was present.
     */
    protected String tooltipKey;
    /**
     * Owns the graph data that parseGraph fills. It also receives the graph's shapes and, when
     * progressive drawing is on, a callback for each batch of parsed instructions.
     */
    protected GraphController controller;


    /**
     * Returns the shapes built by the last successful loadShapes call, or null if that method has
     * not built any yet.
     */
    public ArrayList<GraphShape> getShapes()
    {
        return shapes;
    }

    /**
     * After loadShapes, this returns the list that existed before that call, not the one just
     * parsed. Only readMeta leaves the freshly parsed area entries readable here.
     */
    public ArrayList<AreaEntry> getAreas()
    {
        return areas;
    }

    public boolean isTooltipSet()
    {
        return tooltipSet;
    }

    /**
     * Only stores the stream and the controller and resets the metadata state. Nothing is read
     * until a load method runs. currentIndex and instructionCount keep Java's default of 0 here;
     * parseGraph sets them before any unit is read.
     */
    public ReportParser(InputStream in, GraphController ctrl)
    {
        stream = in;
        controller = ctrl;
        areas = null;
        shapes = null;
        shapeList = null;
        // A value of -1 means no animated unit has been seen yet.
        firstAnimatedIndex = -1;
        tooltipSet = false;
        tooltipKey = null;
        infoWindowTarget = null;
        cacheKey = null;
        checkId = null;
        // Defaults to true, so metadata without a "cshowall" key reports that everything is shown.
        showAll = true;
    }

    /**
     * Replaces the controller's format list with a new empty one before reading. Formats from any
     * earlier FormatList are therefore dropped. The position of each format in the list matches
     * its position in the JSON array.
     */
    public void parseFormats(JsonReader reader) throws IOException
    {
        controller.getGraphData().formats = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Each array element is one object. parseFormat reads it completely and appends the
            // result, so the loop ends exactly at the array's closing bracket.
            parseFormat(reader);
        }
        reader.endArray();
    }

    /**
     * Reads one format object and appends a FormatSettings built from it. Example:
     * {"FormatType":1,"Thickness":2,"Color":{"R":255}} gives formatType 1, thickness 2 and the
     * opaque color rgb(255,0,0). Keys that are not recognised are skipped at every level of
     * nesting.
     */
    public void parseFormat(JsonReader reader) throws IOException
    {
        FormatSettings fs = new FormatSettings();
        reader.beginObject();

        // Only the object's first key is checked for FormatType. If the first key is anything
        // else, its value is skipped and formatType keeps whatever initial value FormatSettings
        // gives it.
        if (reader.nextName().equals("FormatType"))
            fs.formatType = reader.nextInt();
        else reader.skipValue();
        // For types 1, 2 and 3, each inner loop keeps reading until the object has no names left.
        // That is what lets the endObject call at the end of the method find the closing brace.
        switch (fs.formatType) {
            case 1:
                // Type 1 accepts Style, Alpha, Thickness, ThicknessPt and a Color object, in any
                // order.
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (name.equals("Style")) {
                        fs.style = reader.nextInt();
                    } else if (name.equals("Alpha")) {
                        fs.alpha = reader.nextInt();
                    } else if (name.equals("Thickness")) {
                        fs.thickness = reader.nextInt();
                    } else if (name.equals("ThicknessPt")) {
                        fs.thicknessPt = reader.nextInt();
                    } else if (name.equals("Color")) {
                        reader.beginObject();
                        // Any channel missing from the color object stays 0. Color.rgb always
                        // returns a fully opaque color, so transparency is kept only in fs.alpha.
                        int cr = 0, cg = 0, cb = 0;
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("R"))
                                cr = reader.nextInt();
                            else if (n.equals("G"))
                                cg = reader.nextInt();
                            else if (n.equals("B"))
                                cb = reader.nextInt();
                            else reader.skipValue();
                        }
                        // The color is built only after the whole object has been read, because R,
                        // G and B may arrive in any order, or with other keys between them.
                        fs.color = Color.rgb(cr, cg, cb);
                        reader.endObject();
                    } else {
                        reader.skipValue();
                    }
                }
                break;
            case 2:
                // Type 2 needs FillType as its second key, using the same single-key check as
                // FormatType. Any other second key has its value skipped, and fillType keeps its
                // initial value.
                if (reader.nextName().equals("FillType"))
                    fs.fillType = reader.nextInt();
                else reader.skipValue();
                // Fill types 0, 4, 14 and 101 all accept Alpha and a Bevel object. They differ in
                // the color data that comes with them.
                switch (fs.fillType) {
                    // Fill type 0 carries a single color under "SimpleColor". It goes into
                    // fs.color with the same rule that missing channels become 0.
                    case 0:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Alpha")) {
                                fs.alpha = reader.nextInt();
                            } else if (n.equals("SimpleColor")) {
                                reader.beginObject();
                                int cr = 0, cg = 0, cb = 0;
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("R"))
                                        cr = reader.nextInt();
                                    else if (nn.equals("G"))
                                        cg = reader.nextInt();
                                    else if (nn.equals("B"))
                                        cb = reader.nextInt();
                                    else reader.skipValue();
                                }
                                fs.color = Color.rgb(cr, cg, cb);
                                reader.endObject();
                            } else if (n.equals("Bevel")) {
                                // A Bevel object holds four integer settings: FillBevelType,
                                // Depth, LightAngle and Intensity. It is parsed the same way in
                                // every fill type that has one.
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("FillBevelType"))
                                        fs.bevelType = reader.nextInt();
                                    else if (nn.equals("Depth"))
                                        fs.bevelDepth = reader.nextInt();
                                    else if (nn.equals("LightAngle"))
                                        fs.bevelLightAngle = reader.nextInt();
                                    else if (nn.equals("Intensity"))
                                        fs.bevelIntensity = reader.nextInt();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    // Fill type 4 accepts only Alpha and Bevel, so no color field is set for it.
                    case 4:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Alpha")) {
                                fs.alpha = reader.nextInt();
                            } else if (n.equals("Bevel")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("FillBevelType"))
                                        fs.bevelType = reader.nextInt();
                                    else if (nn.equals("Depth"))
                                        fs.bevelDepth = reader.nextInt();
                                    else if (nn.equals("LightAngle"))
                                        fs.bevelLightAngle = reader.nextInt();
                                    else if (nn.equals("Intensity"))
                                        fs.bevelIntensity = reader.nextInt();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    // Fill type 14 carries a Gradient object. That object holds start and end
                    // colors, an angle, horizontal and vertical offsets, a gradient type and an
                    // end alpha.
                    case 14:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Alpha")) { //contains two colors, one alpha, and a gradient object
                                fs.alpha = reader.nextInt();
                            } else if (n.equals("Gradient")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    // Both gradient colors follow the usual channel rule. For
                                    // example, {"G":128} gives rgb(0,128,0).
                                    if (nn.equals("StartGraphColor")) {
                                        reader.beginObject();
                                        int cr = 0, cg = 0, cb = 0;
                                        while (reader.hasNext()) {
                                            String nnn = reader.nextName();
                                            if (nnn.equals("R"))
                                                cr = reader.nextInt();
                                            else if (nnn.equals("G"))
                                                cg = reader.nextInt();
                                            else if (nnn.equals("B"))
                                                cb = reader.nextInt();
                                            else reader.skipValue();
                                        }
                                        fs.gradientStartColor = Color.rgb(cr, cg, cb);
                                        reader.endObject();
                                    } else if (nn.equals("EndGraphColor")) {
                                        reader.beginObject();
                                        int cr = 0, cg = 0, cb = 0;
                                        while (reader.hasNext()) {
                                            String nnn = reader.nextName();
                                            if (nnn.equals("R"))
                                                cr = reader.nextInt();
                                            else if (nnn.equals("G"))
                                                cg = reader.nextInt();
                                            else if (nnn.equals("B"))
                                                cb = reader.nextInt();
                                            else reader.skipValue();
                                        }
                                        fs.gradientEndColor = Color.rgb(cr, cg, cb);
                                        reader.endObject();
                                    } else if (nn.equals("Angle")) {
                                        // Angle and the two offsets are read as whole numbers.
                                        fs.gradientAngle = reader.nextInt();
                                    } else if (nn.equals("HorizontalOffset")) {
                                        fs.horizontalOffset = reader.nextInt();
                                    } else if (nn.equals("VerticalOffset")) {
                                        fs.verticalOffset = reader.nextInt();
                                    } else if (nn.equals("GradientType")) {
                                        fs.gradientType = reader.nextInt();
                                    } else if (nn.equals("EndAlpha")) {
                                        fs.endAlpha = reader.nextInt();
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else if (n.equals("Bevel")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("FillBevelType"))
                                        fs.bevelType = reader.nextInt();
                                    else if (nn.equals("Depth"))
                                        fs.bevelDepth = reader.nextInt();
                                    else if (nn.equals("LightAngle"))
                                        fs.bevelLightAngle = reader.nextInt();
                                    else if (nn.equals("Intensity"))
                                        fs.bevelIntensity = reader.nextInt();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                    // Fill type 101 uses separate foreground and background colors and an integer
                    // PatternId, plus Alpha and Bevel.
                    case 101:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Alpha")) {
                                fs.alpha = reader.nextInt();
                            } else if (n.equals("ForegroundColor")) {
                                reader.beginObject();
                                int cr = 0, cg = 0, cb = 0;
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("R"))
                                        cr = reader.nextInt();
                                    else if (nn.equals("G"))
                                        cg = reader.nextInt();
                                    else if (nn.equals("B"))
                                        cb = reader.nextInt();
                                    else reader.skipValue();
                                }
                                fs.foregroundColor = Color.rgb(cr, cg, cb);
                                reader.endObject();
                            } else if (n.equals("BackgroundColor")) {
                                reader.beginObject();
                                int cr = 0, cg = 0, cb = 0;
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("R"))
                                        cr = reader.nextInt();
                                    else if (nn.equals("G"))
                                        cg = reader.nextInt();
                                    else if (nn.equals("B"))
                                        cb = reader.nextInt();
                                    else reader.skipValue();
                                }
                                fs.backgroundColor = Color.rgb(cr, cg, cb);
                                reader.endObject();
                            } else if (n.equals("PatternId")) {
                                fs.patternId = reader.nextInt();
                            } else if (n.equals("Bevel")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("FillBevelType"))
                                        fs.bevelType = reader.nextInt();
                                    else if (nn.equals("Depth"))
                                        fs.bevelDepth = reader.nextInt();
                                    else if (nn.equals("LightAngle"))
                                        fs.bevelLightAngle = reader.nextInt();
                                    else if (nn.equals("Intensity"))
                                        fs.bevelIntensity = reader.nextInt();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        break;
                }
                break;
            // Type 3 holds text settings: alignment, style, rotation, box, a font color, alpha,
            // the font name read as a string, and an integer font size.
            case 3:
                while (reader.hasNext()) {
                    String n = reader.nextName();
                    if (n.equals("Alignment")) {
                        fs.alignment = reader.nextInt();
                    } else if (n.equals("Style")) {
                        fs.style = reader.nextInt();
                    } else if (n.equals("Rotation")) {
                        fs.rotation = reader.nextInt();
                    } else if (n.equals("Box")) {
                        fs.box = reader.nextInt();
                    } else if (n.equals("Color")) {
                        reader.beginObject();
                        int cr = 0, cg = 0, cb = 0;
                        while (reader.hasNext()) {
                            String nn = reader.nextName();
                            if (nn.equals("R"))
                                cr = reader.nextInt();
                            else if (nn.equals("G"))
                                cg = reader.nextInt();
                            else if (nn.equals("B"))
                                cb = reader.nextInt();
                            else reader.skipValue();
                        }
                        // The color of a type 3 format goes into fontColor, not into color.
                        fs.fontColor = Color.rgb(cr, cg, cb);
                        reader.endObject();
                    } else if (n.equals("Alpha")) {
                        fs.alpha = reader.nextInt();
                    } else if (n.equals("Name")) {
                        fs.fontName = reader.nextString();
                    } else if (n.equals("Size")) {
                        fs.fontSize = reader.nextInt();
                    } else {
                        reader.skipValue();
                    }
                }
                break;
        }
        // This call needs every key of the object to have been read already, which the selected
        // case's loop does.
        reader.endObject();

        // Formats are appended in the order they were read, so a format's index here equals its
        // position in FormatList.
        controller.getGraphData().formats.add(fs);
    }

    /**
     * Adds a new InstructionGroup first, then addresses it as units.get(currentIndex). This works
     * only because parseUnits raises currentIndex just before each call, which keeps currentIndex
     * equal to units.size() - 1.
     */
    public void parseUnit(JsonReader reader) throws IOException
    {
        InstructionGroup newUnit = new InstructionGroup();
        controller.getGraphData().units.add(newUnit);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("IsAnimated")) {
                // Any nonzero value marks the unit as animated. The first animated unit's index is
                // recorded once and never moved later in the same parse.
                int aValue = reader.nextInt();
                controller.getGraphData().units.get(currentIndex).animated = aValue != 0;
                if (aValue != 0 && firstAnimatedIndex == -1)
                    firstAnimatedIndex = currentIndex;
            } else if (name.equals("InstructionList")) {
                // The instruction list is created before parseInstructions appends to it.
                // parseInstructions reads the animated flag once, when it starts. IsAnimated must
                // therefore come earlier in the unit object than InstructionList for its
                // instructions to be read in the two-value array form.
                controller.getGraphData().units.get(currentIndex).instructions = new ArrayList<>();
                parseInstructions(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    /**
     * Turns the graph's Areas array into GraphShape objects, one per area, in array order. An
     * empty array gives an empty list.
     */
    public ArrayList<GraphShape> parseShapes(JsonReader reader) throws IOException
    {
        shapeList = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            AreaEntry area = parseArea(reader);
            // Any field missing from an area reaches GraphShape with the initial value AreaEntry
            // gives it.
            GraphShape gs = new GraphShape(area.coords, area.shape, area.oid, area.sid, area.gid, area.color);
            shapeList.add(gs);
        }
        reader.endArray();
        return shapeList;
    }

    public void parseInstructions(JsonReader reader) throws IOException
    {
        // The unit's animated flag is passed to parseInstruction as isBatch. For animated units,
        // most fields are read as arrays instead of single values.
        boolean isAnimated = controller.getGraphData().units.get(currentIndex).animated;

        reader.beginArray();
        while (reader.hasNext()) {
            controller.getGraphData().units.get(currentIndex).instructions.add(parseInstruction(reader, isAnimated));
            // The count is raised before the check, so the callback fires right after the 150th,
            // 300th, … instruction of the unit has been stored.
            instructionCount++;

            // A callback is sent only when progressive drawing is on and the unit comes before the
            // first animated unit. Example: a plain unit with 320 instructions triggers callbacks
            // at 150 and 300 inside this loop.
            if (controller.isProgressiveDrawing() && !(firstAnimatedIndex != -1 && currentIndex >= firstAnimatedIndex) && (instructionCount % 150 == 0))
               controller.onInstructionsParsed(currentIndex, instructionCount);
        }
        reader.endArray();

        // Reports the remainder after the last full batch. In the 320-instruction example this is
        // one more call with 320. A unit with exactly 300 instructions, or with none at all, gets
        // no extra call, because its count is already a multiple of 150.
        if (controller.isProgressiveDrawing() && !(firstAnimatedIndex != -1 && currentIndex >= firstAnimatedIndex) && (instructionCount % 150 != 0))
            controller.onInstructionsParsed(currentIndex, instructionCount);
    }

    /**
     * Reads one instruction object. "Ins" gives the instruction type, and the switch then reads
     * every remaining key of the same object. Keys that appear before "Ins" are skipped by the
     * outer loop, so "Ins" must come first for its fields to be kept. The return value is the
     * ViewerState that holds the type and its layout values.
     */
    public ViewerState parseInstruction(JsonReader reader, boolean isBatch) throws IOException
    {
        ViewerState newState = new ViewerState();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            if (name.equals("Ins")) {
                // startIndex holds the instruction type code. Every case below reads into
                // newState.layoutInfo.
                newState.startIndex = reader.nextInt();
                // the instruction type decides how the remaining fields of the object are read
                switch (newState.startIndex) {
                    // Type 12 carries a single X/Y point.
                    case 12:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("X"))
                                newState.layoutInfo.x = reader.nextDouble();
                            else if (n.equals("Y"))
                                newState.layoutInfo.y = reader.nextDouble();
                            else reader.skipValue();
                        }
                        break;
                    // Type 13 carries an Anchor object with X and Y, and a Radian value.
                    case 13:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Anchor")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("X"))
                                        newState.layoutInfo.x = reader.nextDouble();
                                    else if (nn.equals("Y"))
                                        newState.layoutInfo.y = reader.nextDouble();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else if (n.equals("Radian"))
                                newState.layoutInfo.radian = reader.nextDouble();
                            else reader.skipValue();
                        }
                        break;
                    // Types 111 and 112 share one layout. Outside batch mode, X, Y and CA are
                    // single numbers, and BPX/BPY are skipped.
                    case 111:
                    case 112:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X"))
                                    newState.layoutInfo.x = reader.nextDouble();
                                else if (n.equals("Y"))
                                    newState.layoutInfo.y = reader.nextDouble();
                                else if (n.equals("CA"))
                                    newState.layoutInfo.ca = reader.nextDouble();
                                else reader.skipValue();
                            }
                        } else {
                            // In batch mode, every two-value field is an array. The first two
                            // elements are kept and any further ones are read and dropped.
                            // Example: "X":[3.0,5.0,7.0] gives xValues {3.0,5.0}. An array with
                            // one element leaves the second slot at 0.0, the default of a new
                            // double array.
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X")) {
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.xValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("Y")) {
                                    reader.beginArray();
                                    newState.layoutInfo.yValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.yValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("CA")) {
                                    // CA keeps only the first element of its array and drops any
                                    // others.
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.ca = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("BPX")) {
                                    reader.beginArray();
                                    newState.layoutInfo.bpxValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.bpxValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("BPY")) {
                                    reader.beginArray();
                                    newState.layoutInfo.bpyValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.bpyValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else
                                    reader.skipValue();
                            }
                        }
                        break;
                    // Type 113 has an end point and two control points. Each is six scalars in
                    // single mode, or six two-value arrays in batch mode.
                    case 113:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X"))
                                    newState.layoutInfo.x = reader.nextDouble();
                                else if (n.equals("Y"))
                                    newState.layoutInfo.y = reader.nextDouble();
                                else if (n.equals("CP1X"))
                                    newState.layoutInfo.cp1x = reader.nextDouble();
                                else if (n.equals("CP1Y"))
                                    newState.layoutInfo.cp1y = reader.nextDouble();
                                else if (n.equals("CP2X"))
                                    newState.layoutInfo.cp2x = reader.nextDouble();
                                else if (n.equals("CP2Y"))
                                    newState.layoutInfo.cp2y = reader.nextDouble();
                                else reader.skipValue();
                            }
                        } else {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X")) {
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.xValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("Y")) {
                                    reader.beginArray();
                                    newState.layoutInfo.yValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.yValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("CP1X")) {
                                    reader.beginArray();
                                    newState.layoutInfo.cp1xValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.cp1xValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("CP1Y")) {
                                    reader.beginArray();
                                    newState.layoutInfo.cp1yValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.cp1yValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("CP2X")) {
                                    reader.beginArray();
                                    newState.layoutInfo.cp2xValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.cp2xValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("CP2Y")) {
                                    reader.beginArray();
                                    newState.layoutInfo.cp2yValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.cp2yValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else
                                    reader.skipValue();
                            }
                        }
                        break;
                    // Type 121 is a rectangle given as X, Y, W and H. In batch mode each of these
                    // is a two-value array.
                    case 121:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X"))
                                    newState.layoutInfo.x = reader.nextDouble();
                                else if (n.equals("Y"))
                                    newState.layoutInfo.y = reader.nextDouble();
                                else if (n.equals("W"))
                                    newState.layoutInfo.width = reader.nextDouble();
                                else if (n.equals("H"))
                                    newState.layoutInfo.height = reader.nextDouble();
                                else reader.skipValue();
                            }
                        } else {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X")) {
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.xValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("Y")) {
                                    reader.beginArray();
                                    newState.layoutInfo.yValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.yValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("W")) {
                                    reader.beginArray();
                                    newState.layoutInfo.widthValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.widthValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("H")) {
                                    reader.beginArray();
                                    newState.layoutInfo.heightValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.heightValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else
                                    reader.skipValue();
                            }
                        }
                        break;
                    // Type 122 has a center, a radius, start and end angles and an integer
                    // AntiClockwise flag. In batch mode all but the flag become two-value arrays.
                    case 122:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X"))
                                    newState.layoutInfo.x = reader.nextDouble();
                                else if (n.equals("Y"))
                                    newState.layoutInfo.y = reader.nextDouble();
                                else if (n.equals("Radius"))
                                    newState.layoutInfo.radius = reader.nextDouble();
                                else if (n.equals("StartAngle"))
                                    newState.layoutInfo.startAngle = reader.nextDouble();
                                else if (n.equals("EndAngle"))
                                    newState.layoutInfo.endAngle = reader.nextDouble();
                                else if (n.equals("AntiClockwise"))
                                    newState.layoutInfo.antiClockwise = reader.nextInt();
                                else reader.skipValue();
                            }
                        } else {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("X")) {
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.xValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("Y")) {
                                    reader.beginArray();
                                    newState.layoutInfo.yValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.yValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("Radius")) {
                                    reader.beginArray();
                                    newState.layoutInfo.radiusValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.radiusValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("StartAngle")) {
                                    reader.beginArray();
                                    newState.layoutInfo.startAngleValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.startAngleValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("EndAngle")) {
                                    reader.beginArray();
                                    newState.layoutInfo.endAngleValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.endAngleValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("AntiClockwise")) {
                                    // In batch mode, AntiClockwise comes as an array, and only its
                                    // first integer is kept.
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.antiClockwise = reader.nextInt();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else
                                    reader.skipValue();
                            }
                        }
                        break;
                    case 132:
                        // outside batch mode the fields are left to the outer loop, which skips them
                        if (isBatch) {
                            // MarkSize, MarkShape and NeedleSize keep the first element of their
                            // arrays. Angle, BPX and BPY keep two values each.
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("MarkSize")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.markSize = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("MarkShape")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.markShape = reader.nextInt();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else if (n.equals("Angle")) {
                                    reader.beginArray();
                                    newState.layoutInfo.angleValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.angleValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("NeedleSize")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.needleSize = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("BPX")) {
                                    reader.beginArray();
                                    newState.layoutInfo.bpxValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.bpxValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else if (n.equals("BPY")) {
                                    reader.beginArray();
                                    newState.layoutInfo.bpyValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.bpyValues[i] = reader.nextDouble();
                                        else reader.nextDouble();
                                    reader.endArray();
                                } else
                                    reader.skipValue();
                            }
                        }
                        break;
                    // Type 302 sets only a line width, read as a double.
                    case 302:
                        while (reader.hasNext()) {
                            if (reader.nextName().equals("LineWidth"))
                                newState.layoutInfo.lineWidth = reader.nextDouble();
                            else reader.skipValue();
                        }
                        break;
                    // Type 303 sets only an integer Type.
                    case 303:
                        while (reader.hasNext()) {
                            if (reader.nextName().equals("Type"))
                                newState.layoutInfo.type = reader.nextInt();
                            else reader.skipValue();
                        }
                        break;
                    // Type 501 reads Format, DarkerFactor and HEP as scalars, in both single and
                    // batch mode.
                    case 501:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Format"))
                                newState.layoutInfo.format = reader.nextInt();
                            else if (n.equals("DarkerFactor"))
                                newState.layoutInfo.darkerFactor = reader.nextDouble();
                            else if (n.equals("HEP"))
                                newState.layoutInfo.hep = reader.nextInt();
                            else reader.skipValue();
                        }
                        break;
                    // Type 503 has a Format, a BoundingRect and a DarkerFactor. Outside batch
                    // mode, BoundingRect is a single object with X, Y, Width and Height.
                    case 503:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Format"))
                                    newState.layoutInfo.format = reader.nextInt();
                                else if (n.equals("BoundingRect")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("X"))
                                            newState.layoutInfo.x = reader.nextDouble();
                                        else if (nn.equals("Y"))
                                            newState.layoutInfo.y = reader.nextDouble();
                                        else if (nn.equals("Width"))
                                            newState.layoutInfo.width = reader.nextDouble();
                                        else if (nn.equals("Height"))
                                            newState.layoutInfo.height = reader.nextDouble();
                                        else
                                            reader.skipValue();
                                    }
                                    reader.endObject();
                                } else if (n.equals("DarkerFactor"))
                                    newState.layoutInfo.darkerFactor = reader.nextDouble();
                                else reader.skipValue();
                            }
                        } else {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Format"))
                                    newState.layoutInfo.format = reader.nextInt();
                                else if (n.equals("BoundingRect")) {
                                    // In batch mode, BoundingRect is an array of rectangle
                                    // objects. Element i fills slot i of the four value arrays.
                                    // Example: [{"X":0,"Width":10},{"X":4,"Width":20}] gives
                                    // xValues {0,4} and widthValues {10,20}, with Y and Height
                                    // left at 0.
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    newState.layoutInfo.yValues = new double[2];
                                    newState.layoutInfo.widthValues = new double[2];
                                    newState.layoutInfo.heightValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i) {
                                        // Elements after the second are skipped whole, so an array
                                        // of three rectangles uses only the first two.
                                        if (i >= 2) {
                                            reader.skipValue();
                                            continue;
                                        }
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String nn = reader.nextName();
                                            if (nn.equals("X"))
                                                newState.layoutInfo.xValues[i] = reader.nextDouble();
                                            else if (nn.equals("Y"))
                                                newState.layoutInfo.yValues[i] = reader.nextDouble();
                                            else if (nn.equals("Width"))
                                                newState.layoutInfo.widthValues[i] = reader.nextDouble();
                                            else if (nn.equals("Height"))
                                                newState.layoutInfo.heightValues[i] = reader.nextDouble();
                                            else
                                                reader.skipValue();
                                        }
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                } else if (n.equals("DarkerFactor")) {
                                    reader.beginArray();
                                    // In batch mode, DarkerFactor keeps the first array element;
                                    // the others are skipped.
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.darkerFactor = reader.nextDouble();
                                        else
                                            reader.skipValue();
                                    reader.endArray();
                                } else reader.skipValue();
                            }
                        }
                        break;
                    // Type 511 has a Format and a Polygon whose points become lists of PointF. The
                    // polygons list is replaced each time a Polygon key is read.
                    case 511:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Format"))
                                newState.layoutInfo.format = reader.nextInt();
                            else if (n.equals("Polygon")) {
                                newState.layoutInfo.polygons = new ArrayList<>();
                                // x and y are declared outside the point loop, so a point that
                                // lacks a coordinate takes it from the previous point. Example:
                                // {"X":1,"Y":2},{"X":4} gives (1,2) and (4,2).
                                double x = 0, y = 0;
                                // Outside batch mode, Polygon is one array of points and becomes a
                                // single polygon. In batch mode it is an array of point arrays,
                                // each becoming its own polygon in the same order.
                                if (!isBatch) {
                                    ArrayList<PointF> singleShape = new ArrayList<>();
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String nn = reader.nextName();
                                            if (nn.equals("X"))
                                                x = reader.nextDouble();
                                            else if (nn.equals("Y"))
                                                y = reader.nextDouble();
                                            else reader.skipValue();
                                        }
                                        reader.endObject();
                                        // The coordinates are narrowed from double to float,
                                        // because PointF stores floats.
                                        singleShape.add(new PointF((float) x, (float) y));
                                    }
                                    reader.endArray();
                                    newState.layoutInfo.polygons.add(singleShape);
                                } else {
                                    reader.beginArray();
                                    while (reader.hasNext()) {
                                        ArrayList<PointF> singleShape = new ArrayList<>();
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                String nn = reader.nextName();
                                                if (nn.equals("X"))
                                                    x = reader.nextDouble();
                                                else if (nn.equals("Y"))
                                                    y = reader.nextDouble();
                                                else reader.skipValue();
                                            }
                                            reader.endObject();
                                            singleShape.add(new PointF((float) x, (float) y));
                                        }
                                        reader.endArray();
                                        newState.layoutInfo.polygons.add(singleShape);
                                    }
                                    reader.endArray();
                                }
                            } else reader.skipValue();
                        }
                        break;
                    // Type 512 is a bounding rectangle plus an integer IsCircularShape. It uses
                    // the same two-rectangle array form in batch mode as type 503.
                    case 512:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Format"))
                                    newState.layoutInfo.format = reader.nextInt();
                                else if (n.equals("BoundingRect")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("X"))
                                            newState.layoutInfo.x = reader.nextDouble();
                                        else if (nn.equals("Y"))
                                            newState.layoutInfo.y = reader.nextDouble();
                                        else if (nn.equals("Width"))
                                            newState.layoutInfo.width = reader.nextDouble();
                                        else if (nn.equals("Height"))
                                            newState.layoutInfo.height = reader.nextDouble();
                                        else
                                            reader.skipValue();
                                    }
                                    reader.endObject();
                                } else if (n.equals("IsCircularShape"))
                                    newState.layoutInfo.circularShape = reader.nextInt();
                                else reader.skipValue();
                            }
                        } else {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Format"))
                                    newState.layoutInfo.format = reader.nextInt();
                                else if (n.equals("BoundingRect")) {
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    newState.layoutInfo.yValues = new double[2];
                                    newState.layoutInfo.widthValues = new double[2];
                                    newState.layoutInfo.heightValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i) {
                                        if (i >= 2) {
                                            reader.skipValue();
                                            continue;
                                        }
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String nn = reader.nextName();
                                            if (nn.equals("X"))
                                                newState.layoutInfo.xValues[i] = reader.nextDouble();
                                            else if (nn.equals("Y"))
                                                newState.layoutInfo.yValues[i] = reader.nextDouble();
                                            else if (nn.equals("Width"))
                                                newState.layoutInfo.widthValues[i] = reader.nextDouble();
                                            else if (nn.equals("Height"))
                                                newState.layoutInfo.heightValues[i] = reader.nextDouble();
                                            else reader.skipValue();
                                        }
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                } else if (n.equals("IsCircularShape")) {
                                    // In batch mode, IsCircularShape comes as an array and only
                                    // its first integer is kept.
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.circularShape = reader.nextInt();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else reader.skipValue();
                            }
                        }
                        break;
                    // Type 513 has a center given as CX/CY, inner and outer radii, RGUsage, HEP,
                    // and two extra integers for depth and intensity.
                    case 513:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Format"))
                                    newState.layoutInfo.format = reader.nextInt();
                                else if (n.equals("RGUsage"))
                                    newState.layoutInfo.rgUsage = reader.nextInt();
                                else if (n.equals("CX"))
                                    newState.layoutInfo.centerX = reader.nextDouble();
                                else if (n.equals("CY"))
                                    newState.layoutInfo.centerY = reader.nextDouble();
                                else if (n.equals("InnerRadius"))
                                    newState.layoutInfo.innerRadius = reader.nextDouble();
                                else if (n.equals("OuterRadius"))
                                    newState.layoutInfo.outerRadius = reader.nextDouble();
                                else if (n.equals("HEP"))
                                    newState.layoutInfo.hep = reader.nextInt();
                                else if (n.equals("ExtraDepth"))
                                    newState.layoutInfo.extraDepth = reader.nextInt();
                                else if (n.equals("ExtraIntensity"))
                                    newState.layoutInfo.extraIntensity = reader.nextInt();
                                else {
                                    reader.skipValue();
                                }
                            }
                        } else {
                            // In batch mode, only CX and CY keep two values. RGUsage, HEP and both
                            // radii keep the first array element. ExtraDepth and ExtraIntensity
                            // stay plain scalars even here.
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Format"))
                                    newState.layoutInfo.format = reader.nextInt();
                                else if (n.equals("RGUsage")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.rgUsage = reader.nextInt();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else if (n.equals("CX")) {
                                    reader.beginArray();
                                    newState.layoutInfo.centerXValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.centerXValues[i] = reader.nextDouble();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else if (n.equals("CY")) {
                                    reader.beginArray();
                                    newState.layoutInfo.centerYValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 2)
                                            newState.layoutInfo.centerYValues[i] = reader.nextDouble();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else if (n.equals("InnerRadius")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.innerRadius = reader.nextDouble();
                                        else reader.skipValue();
                                    reader.endArray();
                                } else if (n.equals("OuterRadius")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.outerRadius = reader.nextDouble();
                                        else reader.skipValue();
                                    reader.endArray();
                                } else if (n.equals("HEP")) {
                                    reader.beginArray();
                                    for (int i = 0; reader.hasNext(); ++i)
                                        if (i < 1)
                                            newState.layoutInfo.hep = reader.nextInt();
                                        else reader.nextInt();
                                    reader.endArray();
                                } else if (n.equals("ExtraDepth"))
                                    newState.layoutInfo.extraDepth = reader.nextInt();
                                else if (n.equals("ExtraIntensity"))
                                    newState.layoutInfo.extraIntensity = reader.nextInt();
                                else {
                                    reader.skipValue();
                                }
                            }
                        }
                        break;
                    // Type 514 has a Format and start and end points. The coordinates are read
                    // with nextInt, so they must be whole numbers; they are stored as floats in
                    // new PointF objects.
                    case 514:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Format"))
                                newState.layoutInfo.format = reader.nextInt();
                            else if (n.equals("StartPoint")) {
                                reader.beginObject();
                                newState.layoutInfo.startPoint = new PointF();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("X"))
                                        newState.layoutInfo.startPoint.x = reader.nextInt();
                                    else if (nn.equals("Y"))
                                        newState.layoutInfo.startPoint.y = reader.nextInt();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else if (n.equals("EndPoint")) {
                                reader.beginObject();
                                newState.layoutInfo.endPoint = new PointF();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("X"))
                                        newState.layoutInfo.endPoint.x = reader.nextInt();
                                    else if (nn.equals("Y"))
                                        newState.layoutInfo.endPoint.y = reader.nextInt();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else reader.skipValue();
                        }
                        break;
                    // Type 515 reads Format, BorderUse, a center, a radius and an integer
                    // thickness. It has only the single-value form.
                    case 515:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Format"))
                                newState.layoutInfo.format = reader.nextInt();
                            else if (n.equals("BorderUse"))
                                newState.layoutInfo.borderUse = reader.nextInt();
                            else if (n.equals("CX"))
                                newState.layoutInfo.centerX = reader.nextDouble();
                            else if (n.equals("CY"))
                                newState.layoutInfo.centerY = reader.nextDouble();
                            else if (n.equals("Radius"))
                                newState.layoutInfo.radius = reader.nextDouble();
                            else if (n.equals("Thickness"))
                                newState.layoutInfo.thickness = reader.nextInt();
                            else
                                reader.skipValue();
                        }
                        break;
                    // Type 601 carries only a Format index.
                    case 601:
                        while (reader.hasNext()) {
                            if (reader.nextName().equals("Format"))
                                newState.layoutInfo.format = reader.nextInt();
                            else reader.skipValue();
                        }
                        break;
                    // Type 701 places Text at a StartPoint. The point's X and Y go into
                    // layoutInfo.x and y.
                    case 701:
                        while (reader.hasNext()) {
                            String n = reader.nextName();
                            if (n.equals("Format"))
                                newState.layoutInfo.format = reader.nextInt();
                            else if (n.equals("StartPoint")) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String nn = reader.nextName();
                                    if (nn.equals("X"))
                                        newState.layoutInfo.x = reader.nextDouble();
                                    else if (nn.equals("Y"))
                                        newState.layoutInfo.y = reader.nextDouble();
                                    else reader.skipValue();
                                }
                                reader.endObject();
                            } else if (n.equals("Text"))
                                newState.layoutInfo.text = reader.nextString();
                            else reader.skipValue();
                        }
                        break;
                    // Type 801 has a Rect, a rotation angle, a bevel depth, and two colors with
                    // their own alphas, stored as ltColor/ltAlpha and rbColor/rbAlpha.
                    case 801:
                        if (!isBatch) {
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Rect")) {
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("X"))
                                            newState.layoutInfo.x = reader.nextDouble();
                                        else if (nn.equals("Y"))
                                            newState.layoutInfo.y = reader.nextDouble();
                                        else if (nn.equals("Width"))
                                            newState.layoutInfo.width = reader.nextDouble();
                                        else if (nn.equals("Height"))
                                            newState.layoutInfo.height = reader.nextDouble();
                                        else reader.skipValue();
                                    }
                                    reader.endObject();
                                } else if (n.equals("RotationAngle"))
                                    newState.layoutInfo.rotationAngle = reader.nextDouble();
                                else if (n.equals("BevelDepth"))
                                    newState.layoutInfo.bevelDepth = reader.nextInt();
                                else if (n.equals("LTColor")) {
                                    reader.beginObject();
                                    int cr = 0, cg = 0, cb = 0;
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("R"))
                                            cr = reader.nextInt();
                                        else if (nn.equals("G"))
                                            cg = reader.nextInt();
                                        else if (nn.equals("B"))
                                            cb = reader.nextInt();
                                        else reader.skipValue();
                                    }
                                    newState.layoutInfo.ltColor = Color.rgb(cr, cg, cb);
                                    reader.endObject();
                                } else if (n.equals("LTAlpha"))
                                    newState.layoutInfo.ltAlpha = reader.nextInt();
                                else if (n.equals("RBColor")) {
                                    reader.beginObject();
                                    int cr = 0, cg = 0, cb = 0;
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("R"))
                                            cr = reader.nextInt();
                                        else if (nn.equals("G"))
                                            cg = reader.nextInt();
                                        else if (nn.equals("B"))
                                            cb = reader.nextInt();
                                        else reader.skipValue();
                                    }
                                    newState.layoutInfo.rbColor = Color.rgb(cr, cg, cb);
                                    reader.endObject();
                                } else if (n.equals("RBAlpha"))
                                    newState.layoutInfo.rbAlpha = reader.nextInt();
                                else reader.skipValue();
                            }
                        } else {
                            // In batch mode, only Rect changes form: it becomes an array of up to
                            // two rectangle objects. Colors, alphas, rotation and bevel depth stay
                            // single values.
                            while (reader.hasNext()) {
                                String n = reader.nextName();
                                if (n.equals("Rect")) {
                                    reader.beginArray();
                                    newState.layoutInfo.xValues = new double[2];
                                    newState.layoutInfo.yValues = new double[2];
                                    newState.layoutInfo.widthValues = new double[2];
                                    newState.layoutInfo.heightValues = new double[2];
                                    for (int i = 0; reader.hasNext(); ++i) {
                                        if (i >= 2) {
                                            reader.skipValue();
                                            continue;
                                        }
                                        reader.beginObject();
                                        while (reader.hasNext()) {
                                            String nn = reader.nextName();
                                            if (nn.equals("X"))
                                                newState.layoutInfo.xValues[i] = reader.nextDouble();
                                            else if (nn.equals("Y"))
                                                newState.layoutInfo.yValues[i] = reader.nextDouble();
                                            else if (nn.equals("Width"))
                                                newState.layoutInfo.widthValues[i] = reader.nextDouble();
                                            else if (nn.equals("Height"))
                                                newState.layoutInfo.heightValues[i] = reader.nextDouble();
                                            else reader.skipValue();
                                        }
                                        reader.endObject();
                                    }
                                    reader.endArray();
                                } else if (n.equals("RotationAngle"))
                                    newState.layoutInfo.rotationAngle = reader.nextDouble();
                                else if (n.equals("BevelDepth"))
                                    newState.layoutInfo.bevelDepth = reader.nextInt();
                                else if (n.equals("LTColor")) {
                                    reader.beginObject();
                                    int cr = 0, cg = 0, cb = 0;
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("R"))
                                            cr = reader.nextInt();
                                        else if (nn.equals("G"))
                                            cg = reader.nextInt();
                                        else if (nn.equals("B"))
                                            cb = reader.nextInt();
                                        else reader.skipValue();
                                    }
                                    newState.layoutInfo.ltColor = Color.rgb(cr, cg, cb);
                                    reader.endObject();
                                } else if (n.equals("LTAlpha"))
                                    newState.layoutInfo.ltAlpha = reader.nextInt();
                                else if (n.equals("RBColor")) {
                                    reader.beginObject();
                                    int cr = 0, cg = 0, cb = 0;
                                    while (reader.hasNext()) {
                                        String nn = reader.nextName();
                                        if (nn.equals("R"))
                                            cr = reader.nextInt();
                                        else if (nn.equals("G"))
                                            cg = reader.nextInt();
                                        else if (nn.equals("B"))
                                            cb = reader.nextInt();
                                        else reader.skipValue();
                                    }
                                    newState.layoutInfo.rbColor = Color.rgb(cr, cg, cb);
                                    reader.endObject();
                                } else if (n.equals("RBAlpha"))
                                    newState.layoutInfo.rbAlpha = reader.nextInt();
                                else reader.skipValue();
                            }
                        }
                        break;
                    // For an unknown type code, the outer loop skips every remaining key. The
                    // returned state then carries only startIndex.
                    default:
                        break;
                }
            } else {
                // Keys other than "Ins" that come before it are discarded here.
                reader.skipValue();
            }
        }
        reader.endObject();
        return newState;
    }

    /**
     * Reads the metadata object: clickable areas, tooltip keys, the info-window target, the check
     * and cache identifiers, and the show-all flag. The returned flag is true on both ways out of
     * the method; read failures surface as IOException instead.
     */
    public boolean parseMeta(JsonReader reader) throws IOException
    {
        reader.beginObject();
        while (reader.hasNext()) {
            String tag = reader.nextName();
            if (tag.equals("Areas")) {
                // Each Areas key replaces the list, so only the last Areas array in the object is
                // kept.
                areas = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext())
                    areas.add(parseArea(reader));
                reader.endArray();
            } else if (tag.equals("tks")) {
                tooltipKey = reader.nextString();
                tooltipSet = true;
            } else if (tag.equals("tty")) {
                // The "tty" value itself is ignored. Its presence alone sets the tooltip flag.
                reader.skipValue();
                tooltipSet = true;
            } else if (tag.equals("infowindowTarget")) {
                infoWindowTarget = reader.nextString();
            } else if (tag.equals("ck")) {
                checkId = reader.nextString();
            } else if (tag.equals("ckey")) {
                cacheKey = reader.nextString();
            } else if (tag.equals("cshowall")) {
                // The value is read as a string. Example: "TRUE" gives true, while "false" or "no"
                // gives false.
                showAll = Boolean.parseBoolean(reader.nextString());
            } else if (tag.equals("Selectable")) {
                // The value is read with nextString, which also accepts a number, and is then
                // thrown away.
                reader.nextString();
            } else {
                // stops at the first unknown key without reading the rest
                return true;
            }
        }
        reader.endObject();
        return true;
    }

    /**
     * Reads one area object into an AreaEntry. Keys may come in any order, and keys that are not
     * recognised are skipped.
     */
    public AreaEntry parseArea(JsonReader reader) throws IOException
    {
        AreaEntry newArea = new AreaEntry();
        reader.beginObject();
        while (reader.hasNext()) {
            String tag = reader.nextName();
            if (tag.equals("OID")) {
                newArea.oid = reader.nextInt();
            } else if (tag.equals("SID")) {
                newArea.sid = reader.nextInt();
            } else if (tag.equals("GID")) {
                newArea.gid = reader.nextInt();
            } else if (tag.equals("Shape")) {
                newArea.shape = reader.nextInt();
            } else if (tag.equals("Point")) {
                // Point holds integer X and Y values. Other keys inside it are skipped.
                reader.beginObject();
                while (reader.hasNext()) {
                    String pt = reader.nextName();
                    if (pt.equals("X"))
                        newArea.x = reader.nextInt();
                    else if (pt.equals("Y"))
                        newArea.y = reader.nextInt();
                    else
                        reader.skipValue();
                }
                reader.endObject();
            } else if (tag.equals("Coords")) {
                // Coords is a flat array of numbers, kept as doubles in the order given.
                newArea.coords = new ArrayList<>();
                reader.beginArray();
                while (reader.hasNext())
                    newArea.coords.add(reader.nextDouble());
                reader.endArray();
            } else if (tag.equals("Selectable")) {
                // Selectable is an integer. loadShapes treats -1 as the only value that makes a
                // shape selectable by default.
                newArea.selectable = reader.nextInt();
            } else if (tag.equals("Text")) {
                newArea.text = reader.nextString();
            } else if (tag.equals("SC")) {
                // SC holds the color as a six-digit hex string, which parseHexColor converts.
                newArea.color = parseHexColor(reader.nextString());
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return newArea;
    }

    /**
     * Creates a new unit list, then parses each unit in array order. currentIndex and
     * instructionCount are prepared before each parseUnit call.
     */
    public void parseUnits(JsonReader reader) throws IOException
    {
        controller.getGraphData().units = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            // Raising currentIndex before parseUnit adds its group keeps the index pointing at
            // that new group.
            currentIndex++;
            // The count restarts for every unit, so the 150-instruction batches never span two
            // units.
            instructionCount = 0;
            parseUnit(reader);
        }
        reader.endArray();

        // After all units are in, the animated part of the graph is reported once, with the first
        // animated unit's index and a count of 0.
        if (firstAnimatedIndex != -1 && controller.isProgressiveDrawing())
            controller.onInstructionsParsed(firstAnimatedIndex, 0);
    }

    /**
     * Returns the string under "eg", or null if the object has no such key. If "eg" appears more
     * than once, the last value wins.
     */
    public String parseDataString(JsonReader reader) throws IOException
    {
        reader.beginObject();
        String res = null;
        while (reader.hasNext()) {
            if (reader.nextName().equals("eg"))
                res = reader.nextString();
            else
                reader.skipValue();
        }
        reader.endObject();
        return res;
    }

    public boolean parseGraph(JsonReader reader) throws IOException
    {
        try {
            // The graph data lock is held while graph type, size, units, formats and data are
            // written. It is released after the closing brace is read, or when parsing fails.
            controller.getGraphData().lock.acquire();
        }
        catch (InterruptedException e) {
            DebugLogger.logException(e);
            // This sets the interrupt flag again, because catching InterruptedException clears it,
            // so callers can still see the interrupt. Without the lock nothing is parsed.
            Thread.currentThread().interrupt();
            return false;
        }
        try {
            // Both are set to -1 so that the first unit parseUnits reads gets index 0.
            instructionCount = -1;
            currentIndex = -1;

            // Lenient mode lets the reader accept input that is not strict JSON, for example
            // unquoted names.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("graphType")) {
                    controller.getGraphData().graphType = reader.nextInt();
                } else if (name.equals("GW")) {
                    controller.getGraphData().width = reader.nextInt();
                } else if (name.equals("GH")) {
                    controller.getGraphData().height = reader.nextInt();
                } else if (name.equals("UnitList")) {
                    // The graph keys are handled in whatever order they appear in the input, and
                    // unknown keys are skipped.
                    parseUnits(reader);
                } else if (name.equals("FormatList")) {
                    parseFormats(reader);
                } else if (name.equals("Areas")) {
                    // The graph's own areas go straight to the controller as shapes. They are kept
                    // apart from the areas read through parseMeta.
                    ArrayList <GraphShape> a = parseShapes(reader);
                    controller.setShapes(a);
                } else if (name.equals("data")) {
                    // The data string is null when the object has no "eg" key.
                    controller.getGraphData().data = parseDataString(reader);
                } else
                    reader.skipValue();
            }
            reader.endObject();
        } finally {
            controller.getGraphData().lock.release();
        }
        // Returns true once the whole object has been read. false comes only from an interrupted
        // lock wait; read errors propagate as IOException after the lock is released.
        return true;
    }

    /**
     * Builds an opaque color from up to six hex characters. Example: "1a80ff" gives red 1*16+10 =
     * 26, green 8*16+0 = 128 and blue 15*16+15 = 255. Characters after the sixth are ignored. A
     * shorter string leaves the missing digits at 0, so "ff" gives rgb(255,0,0).
     */
    public int parseHexColor(String clrString)
    {
        /*hex string: RRGGBB */
        int r = 0, g = 0, b = 0;
        for (int i = 0; i < 6 && i < clrString.length(); ++i) {
            int c = clrString.charAt(i), ct = 0;
            if (i < 2) {
                // 48 to 57 are the ASCII codes for the digits 0–9, and 97 to 102 are lowercase
                // a–f. Any other character counts as 0.
                if (c >= 48 && c <= 57)
                    ct = c - 48;
                else if (c >= 97 && c <= 102)
                    ct = c - 97 + 10;
                // A digit at an even position is the high half of its byte, so it is multiplied by
                // 16 before being added.
                if (i % 2 == 0) ct *= 16;
                r += ct;
            } else if (i < 4) {
                if (c >= 48 && c <= 57)
                    ct = c - 48;
                else if (c >= 97 && c <= 102)
                    ct = c - 97 + 10;
                if (i % 2 == 0) ct *= 16;
                g += ct;
            } else {
                if (c >= 48 && c <= 57)
                    ct = c - 48;
                else if (c >= 97 && c <= 102)
                    ct = c - 97 + 10;
                if (i % 2 == 0) ct *= 16;
                b += ct;
            }
        }
        return Color.rgb(r, g, b);
    }

    public String getCheckId()
    {
        return checkId;
    }

    public String getCacheKey()
    {
        return cacheKey;
    }

    public String getInfoWindowTarget()
    {
        return infoWindowTarget;
    }

    public boolean isShowAll()
    {
        return showAll;
    }

    public String getTooltipKey()
    {
        return tooltipKey;
    }

    /**
     * Parses the metadata and builds one GraphShape per area, each with its default selection
     * flag. The areas field is then put back to its previous value. The result is the flag from
     * parseMeta; shapes are built only when that flag is true.
     */
    public boolean loadShapes() throws IOException
    {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        // A copy of the current areas is taken before parsing, because parseMeta replaces the
        // field whenever it meets an Areas key.
        ArrayList<AreaEntry> tmp = areas != null ? new ArrayList<>(areas) : null;
        boolean ret = parseMeta(reader);
        // Closing the reader also closes the stream, so after this call the stream cannot be read
        // again.
        reader.close();

        if(ret)
        {
            shapes = new ArrayList<>();
            // Metadata that stops before its Areas key leaves areas null: no shapes.
            int size = areas != null ? areas.size() : 0;
            for (int i = 0; i < size; ++i) {
                GraphShape gs = new GraphShape(areas.get(i).coords, areas.get(i).shape, areas.get(i).oid, areas.get(i).sid, areas.get(i).gid, areas.get(i).color);
                // An area whose Selectable is -1 is selectable by default. Any other value, such
                // as 0 or 1, turns the default off.
                if (areas.get(i).selectable != -1)
                    gs.setSelectionDefault(false);
                else
                    gs.setSelectionDefault(true);
                shapes.add(gs);
            }
        }
        // Puts back the previous areas, or null if there were none. The entries parsed here
        // survive only inside the shapes list.
        areas = tmp;
        return ret;
    }

    /**
     * Wraps the stream in a UTF-8 reader and returns parseGraph's result. This reader is not
     * closed here, so the stream stays open.
     */
    public boolean loadGraph() throws IOException
    {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        boolean toReturn = parseGraph(reader);
        return toReturn;
    }

    /**
     * Parses only the metadata and keeps the parsed areas in the areas field, unlike loadShapes.
     * The reader is closed afterwards, which also closes the stream.
     */
    public boolean readMeta() throws IOException
    {
        JsonReader reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
        boolean ret = parseMeta(reader);
        reader.close();
        return ret;
    }
}
