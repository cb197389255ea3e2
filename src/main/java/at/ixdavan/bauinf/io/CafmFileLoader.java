/*
 * Reads a floor plan from two XML files into a LoadedFloorPlan: a semantic file with a floor, its
 * spaces and their areas, and a geometry file that the floor's basegraphic ref attribute names.
 * loadFloorPlan calls parseFile, which must parse the semantic file first because that step sets
 * the geometry file on the plan. The geometry step then walks the first elements tree of that file
 * and stores lines, drawable polygons, arcs and polylines under their layers. Spaces and areas
 * take their ids, labels, scale and outline points from their property and graphic children. The
 * plan is marked valid only when both steps finish without an exception.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.cafmBased.Area2;
import at.ixdavan.bauinf.model.cafmBased.ConvertableToShape;
import at.ixdavan.bauinf.model.cafmBased.Floor;
import at.ixdavan.bauinf.model.cafmBased.XmlArc;
import at.ixdavan.bauinf.model.cafmBased.XmlEllipse;
import at.ixdavan.bauinf.model.cafmBased.XmlEntity;
import at.ixdavan.bauinf.model.cafmBased.XmlLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolyLine;
import at.ixdavan.bauinf.model.cafmBased.XmlPolygon;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Simple parser for cafm-files. Extracts floor- and areainformation as well as the geometries for the drawing.
 */
public class CafmFileLoader {
    /**
     * Divisor for every coordinate, radius and point read here; angles and scale values are not
     * divided. A value of 2500 becomes 2.5, in double arithmetic because the parsed operand is a
     * double.
     */
    private static final int UNIT_SCALE = 1000;

    private static final Logger LOG = Logger.getLogger(CafmFileLoader.class);

    /**
     * parseFile catches every Exception, so this returns null only when an AssertionError is
     * thrown, which needs assertions enabled; otherwise it returns a plan even when isValid is
     * false, and callers must check both.
     */
    public LoadedFloorPlan loadFloorPlan(File file) {
        LoadedFloorPlan floorPlan = null;
        try {
            long t1 = System.currentTimeMillis();
            LOG.info("start loading file...");

            assert file != null;

            floorPlan = parseFile(file);

            long t2 = System.currentTimeMillis();
            // Integer division gives whole seconds: 1999 ms is logged as 1 second(s), and anything
            // under 1000 ms as 0.
            LOG.info("file loaded within " + ((t2 - t1) / 1000) + " second(s)");

        } catch (AssertionError e) {
            LOG.error("Assertion conflict! ", e);
        }
        return floorPlan;
    }

    /**
     * Geometry is still tried when the semantic step returned false, as long as setFile was
     * reached there; the two outcomes are combined only at the end.
     */
    private LoadedFloorPlan parseFile(File file) {
        LoadedFloorPlan result = new LoadedFloorPlan();

        boolean semanticFileParsed = false;
        try {
            semanticFileParsed = parseSemanticFile(file, result);
        } catch (Exception e) {
            LOG.error("Couldn't handle semantic File! ", e);
        }

        boolean geometryFileParsed = false;
        // With assertions enabled, a semantic failure before the geometry file was set throws
        // AssertionError here; parseFile does not catch Errors, so loadFloorPlan logs it and
        // returns null.
        assert(result.getFile() != null);
        try {
            parseGeometryFile(result);
            geometryFileParsed = true;
        } catch (Exception e) {
            LOG.error("Couldn't handle geometry File! ", e);
        }
        result.setValid(semanticFileParsed && geometryFileParsed);

        return result;
    }

    /**
     * Returns true only when the floor, its geometry reference and its spaces were read. An XML
     * parse error or an exception in parseSpaces is logged and gives false; a missing floor,
     * properties or basegraphic element, or a property without a name attribute, throws a
     * NullPointerException out to parseFile instead.
     */
    private boolean parseSemanticFile(File file, LoadedFloorPlan floorPlan) throws ParserConfigurationException,
            XPathExpressionException {
        boolean result = false;

        // The absolute form makes getParent below return a directory, so a bare name such as
        // plan.xml still has a parent to resolve the geometry file against.
        if (!file.isAbsolute()) {
            file = file.getAbsoluteFile();
        }

        LOG.debug("file to parse: " + file);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = null;
        try {
            doc = db.parse(file);
        } catch (Exception e) {
            LOG.error("Couldn't read XML Semantic FILE! ", e);
            return result;
        }
        Element root = doc.getDocumentElement();
        LOG.debug("root node name: " + root.getNodeName());

        XPath xPath = XPathFactory.newInstance().newXPath();

        //get overall floor object
        String floorExpression = "hierarchy/object[@entitytype='Object.Floor.Floor']";
        // NODE yields the first match in document order, or null. The path is relative to the
        // root, so only object children of the root's hierarchy children are searched.
        Element floorElement  = (Element) xPath.evaluate(floorExpression, root, XPathConstants.NODE);

        //search floor name
        Element propertiesForFloorName = (Element) floorElement.getElementsByTagName("properties").item(0);
        // propertiesForFloorName is the first properties descendant of the floor in document
        // order, so the floor's own properties must come before those of its spaces; property
        // elements at any depth inside it are visited.
        NodeList properties = propertiesForFloorName.getElementsByTagName("property");
        for (int index = 0; index < properties.getLength(); index++) {
            LOG.trace(properties.item(index).getNodeName());
            Node property = properties.item(index);
            NamedNodeMap attributes = property.getAttributes();

            // If several properties carry this name, the last value wins; if none does, the name
            // stays unset and parseSpace falls back to Floor.
            if (attributes.getNamedItem("name").getTextContent().equals("f:^Building-Object.Designation")) {
                String floorName = attributes.getNamedItem("value").getTextContent();
                floorPlan.setFloorName(floorName);
            }
        }
        assert floorElement != null;
        Element baseGraphic = (Element) floorElement.getElementsByTagName("basegraphic").item(0);

        String fileName = baseGraphic.getAttribute("ref");
        assert (fileName != null);

        // The ref is resolved against the semantic file's directory: with /data/plan.xml and ref
        // geo.xml, the geometry file is /data/geo.xml.
        File subFile = new File(file.getParent(), fileName);

        // Set before the spaces are parsed, so parseFile can still read the geometry when
        // parseSpaces fails.
        floorPlan.setFile(subFile);

        try {
            // read the spaces below the floor together with their areas
            parseSpaces(xPath, floorPlan, floorElement);

        } catch (Exception e) {
            LOG.error("Couldn't handle semantic-file. ", e);
            return result;
        }

        // With assertions enabled, a plan without any floor or area raises an AssertionError that
        // passes through parseFile to loadFloorPlan, which then returns null.
        assert floorPlan.getAreas().size() > 0 && floorPlan.getFloors().size() > 0;
        result = true;

        return result;
    }

    /**
     * Any parse error, or a missing document or elements element, is thrown to parseFile, which
     * marks the plan invalid. Only the first elements descendant of the first document element is
     * walked.
     */
    private static void parseGeometryFile(LoadedFloorPlan floorPlan) throws IOException, ParserConfigurationException,
            SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc;
        doc = db.parse(floorPlan.getFile());
        Element root = doc.getDocumentElement();
        assert root != null;

        NodeList documents = root.getElementsByTagName("document");

        assert documents != null;
        assert documents.getLength() > 0;

        NodeList graphicsDocuments = ((Element) documents.item(0)).getElementsByTagName("elements");
        assert graphicsDocuments != null;
        assert graphicsDocuments.getLength() > 0;

        Node graphicsRoot = graphicsDocuments.item(0);

        // An exception from any single shape stops the whole walk; shapes added before it stay in
        // the plan, but parseFile marks the plan invalid.
        walkNode(floorPlan, graphicsRoot);
    }

    /**
     * Depth-first walk. A node that readShape read (a shape or a cell) is not descended into; the
     * children of every other node are walked.
     */
    private static void walkNode(LoadedFloorPlan floorPlan, Node node) {
        boolean child = readShape(floorPlan, node);

        if (!child) {
            NodeList children = node.getChildNodes();
            // Recursion goes as deep as the element nesting, and each layer's list receives shapes
            // in the order the walk meets them.
            for (int i = 0; i < children.getLength(); i++) {
                walkNode(floorPlan, children.item(i));
            }
        }

        LOG.debug("Skipping node" + node.getNodeName());
    }

    /**
     * Returns true for a cell and when a line, a drawable polygon, an arc or a polyline was added.
     * Each such shape is marked unfilled and stored under its own layer.
     */
    private static boolean readShape(LoadedFloorPlan floorPlanGeometry, Node node) {
        boolean result = false;

        String nodeName = node.getNodeName();

        ConvertableToShape shape = null;
        if ("line".equals(nodeName)) {
            shape = readLine(node);
        } else if ("polygon".equals(nodeName)) {
            XmlPolygon polygon = readPolygon(node);

            // polygons that are not drawable are skipped
            if (!polygon.isDrawable()) {
                // A polygon that is not drawable leaves shape null, so false is returned and
                // walkNode walks its children, which adds nothing unless they are themselves shape
                // or cell elements.
                polygon = null;
            } else {
                // A drawable polygon is stored twice in its layer: first its additional shape
                // here, then the polygon itself below.
                floorPlanGeometry.addShape(polygon.getAdditionalShape(), polygon.getLayer());
            }

            shape = polygon;
        } else if ("arc".equals(nodeName)) {
            shape = readArc(node);
        } else if ("polyline".equals(nodeName)) {
            shape = readPolyLine(node);
        } else if ("cell".equals(nodeName)) {
            // Only shapes inside a cell's elements children are read here, and their results are
            // ignored. The cell yields no shape of its own, but true keeps walkNode from reading
            // its shapes a second time.
            NodeList cellChildren = node.getChildNodes();

            for (int i = 0; i < cellChildren.getLength(); i++) {
                Node child = cellChildren.item(i);
                // Only direct elements children of the cell are scanned and only their direct
                // children are read; a cell nested there is handled by the recursive readShape
                // call.
                if(child.getNodeName().equals("elements")){

                    NodeList shapes = child.getChildNodes();

                    for (int s = 0; s < shapes.getLength(); s++) {
                        Node shapeNode = shapes.item(s);

                        readShape(floorPlanGeometry, shapeNode);
                    }
                }
            }
            result = true;
        }

        if (shape != null) {
            // The polygon's additional shape, stored earlier, is not passed through setFilled.
            shape.setFilled(false);
            floorPlanGeometry.addShape(shape, shape.getLayer());
            result = true;
        }

        return result;
    }

    private static ConvertableToShape readEllipse(Node node) {
        Element elementXML = (Element) node;

        String layer = elementXML.getElementsByTagName("layer").item(0).getTextContent();

        double sa = Double.parseDouble(elementXML.getAttribute("startangle"));
        double ea = Double.parseDouble(elementXML.getAttribute("endangle"));
        double rx = Double.parseDouble(elementXML.getAttribute("radiusx")) / (UNIT_SCALE);
        double ry = Double.parseDouble(elementXML.getAttribute("radiusy")) / (UNIT_SCALE);
        double ra = Double.parseDouble(elementXML.getAttribute("rotangle"));

        NodeList centerNodes = elementXML.getElementsByTagName("center");
        NamedNodeMap attributes = centerNodes.item(0).getAttributes();
        double centerX = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / (UNIT_SCALE);
        double centerY = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / (UNIT_SCALE);

        Vector2D center = new Vector2D(centerX, centerY);
        XmlEllipse ellipse = new XmlEllipse(sa, ea, rx, ry, ra, center);
        ellipse.setLayer(layer);

        String rgb = elementXML.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb")
                .getTextContent();
        ellipse.setColor(rgb);

        return ellipse;
    }

    /**
     * Reads the layer text, the point children of the first points descendant and the rgb
     * attribute of the first color descendant; a missing layer, points or color element throws a
     * NullPointerException.
     */
    private static XmlPolyLine readPolyLine(Node node) {
        Element elementXML = (Element) node;

        XmlPolyLine polyLine = new XmlPolyLine();

        String layer = elementXML.getElementsByTagName("layer").item(0).getTextContent();
        polyLine.setLayer(layer);

        // points
        NodeList points = elementXML.getElementsByTagName("points").item(0).getChildNodes();

        for (int i = 0; i < points.getLength(); i++) {
            Node point = points.item(i);
            // The name check skips text nodes, such as whitespace between point elements.
            if (point.getNodeName().equals("point")) {
                // x and y are taken by attribute position, not by name; only these asserts, when
                // enabled, check that position 0 is x and 1 is y.
                assert point.getAttributes().item(0).getNodeName().equals("x");
                assert point.getAttributes().item(1).getNodeName().equals("y");

                String px = point.getAttributes().item(0).getNodeValue();
                String py = point.getAttributes().item(1).getNodeValue();
                double x = Double.parseDouble(px) / (UNIT_SCALE);
                double y = Double.parseDouble(py) / (UNIT_SCALE);
                polyLine.addPoint(x, y);
            }
        }

        String rgb = elementXML.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb")
                .getTextContent();
        polyLine.setColor(rgb);

        return polyLine;
    }

    /**
     * Radius and centre are divided by UNIT_SCALE; startangle, endangle and angularsize are passed
     * on unchanged.
     */
    private static XmlArc readArc(Node node) {
        Element elementXML = (Element) node;

        String layer = elementXML.getElementsByTagName("layer").item(0).getTextContent();

        double sa = Double.parseDouble(elementXML.getAttribute("startangle"));
        double ea = Double.parseDouble(elementXML.getAttribute("endangle"));
        double r = Double.parseDouble(elementXML.getAttribute("radius")) / (UNIT_SCALE);
        double as = Double.parseDouble(elementXML.getAttribute("angularsize"));

        NodeList centerNodes = elementXML.getElementsByTagName("center");
        NamedNodeMap attributes = centerNodes.item(0).getAttributes();
        double centerX = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / (UNIT_SCALE);
        double centerY = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / (UNIT_SCALE);

        Vector2D center = new Vector2D(centerX, centerY);

        XmlArc arc = new XmlArc(sa, ea, r, as, center);
        arc.setLayer(layer);

        String rgb = elementXML.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb")
                .getTextContent();
        arc.setColor(rgb);

        return arc;
    }

    private static XmlPolygon readPolygon(Node node) {
        Element elementXML = (Element) node;

        XmlPolygon polygon = new XmlPolygon();

        String layer = elementXML.getElementsByTagName("layer").item(0).getTextContent();
        // This is the color element's text; it is replaced at the end by the rgb attribute, which
        // is the colour the polygon keeps.
        String rgb = elementXML.getElementsByTagName("color").item(0).getTextContent();

        polygon.setLayer(layer);
        polygon.setColor(rgb);

        // points
        NodeList points = elementXML.getElementsByTagName("points").item(0).getChildNodes();

        // Unlike readPolyLine, every child of points is read as a point with x at attribute
        // position 0 and y at 1, so points must hold only point elements with no text nodes
        // between them.
        for (int i = 0; i < points.getLength(); i++) {

            assert points.item(i).getNodeName().equals("point");
            assert points.item(i).getAttributes().item(0).getNodeName().equals("x");

            String px = points.item(i).getAttributes().item(0).getNodeValue();

            assert points.item(i).getAttributes().item(1).getNodeName().equals("y");

            String py = points.item(i).getAttributes().item(1).getNodeValue();

            double x = Double.parseDouble(px) / (UNIT_SCALE);
            double y = Double.parseDouble(py) / (UNIT_SCALE);
            polygon.addPoint(x, y);
        }

        // holes (optional)
        NodeList holesList = elementXML.getElementsByTagName("holes");

        // A polygon without a holes element keeps only its outer points.
        if (holesList != null && holesList.item(0) != null) {

            NodeList holes = holesList.item(0).getChildNodes();

            if (holes != null) {

                // only the first hole is read
                assert holes.item(0).getNodeName().equals("hole");

                NodeList holePoints = holes.item(0).getChildNodes();

                // Every child of the first hole is read as a point in the same positional way as
                // the outer points.
                for (int i = 0; i < holePoints.getLength(); i++) {

                    assert holePoints.item(0).getNodeName().equals("point");

                    assert holePoints.item(i).getAttributes().item(0).getNodeName().equals("x");

                    String px = holePoints.item(i).getAttributes().item(0).getNodeValue();

                    assert holePoints.item(i).getAttributes().item(1).getNodeName().equals("y");

                    String py = holePoints.item(i).getAttributes().item(1).getNodeValue();

                    double x = Double.parseDouble(px) / (UNIT_SCALE);
                    double y = Double.parseDouble(py) / (UNIT_SCALE);
                    polygon.addHolePoint(x, y);
                }
            }
        }

        // color from the rgb attribute
        rgb = elementXML.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb").getTextContent();
        polygon.setColor(rgb);

        return polygon;
    }

    /**
     * Start and end are the first start and end descendants, scaled like all coordinates: start
     * x=1000, y=0 and end x=4000, y=0 give a line from (1, 0) to (4, 0).
     */
    private static XmlLine readLine(Node node) {
        Element elementXML = (Element) node;

        NodeList startPointNode = elementXML.getElementsByTagName("start");
        double x1 = Double.parseDouble(startPointNode.item(0).getAttributes().getNamedItem("x").getTextContent())
                / UNIT_SCALE;
        double y1 = Double.parseDouble(startPointNode.item(0).getAttributes().getNamedItem("y").getTextContent())
                / UNIT_SCALE;

        NodeList endPointNode = elementXML.getElementsByTagName("end");
        double x2 = Double.parseDouble(endPointNode.item(0).getAttributes().getNamedItem("x").getTextContent())
                / (UNIT_SCALE);
        double y2 = Double.parseDouble(endPointNode.item(0).getAttributes().getNamedItem("y").getTextContent())
                / (UNIT_SCALE);

        XmlLine line = new XmlLine(x1, y1, x2, y2);
        String layer = elementXML.getElementsByTagName("layer").item(0).getTextContent();
        line.setLayer(layer);

        String rgb = elementXML.getElementsByTagName("color").item(0).getAttributes().getNamedItem("rgb")
                .getTextContent();
        line.setColor(rgb);

        return line;
    }

    /**
     * The relative XPath selects only direct object children of the floor element whose entitytype
     * is Object.Space.Space, and each one becomes a Floor in the plan. An exception in one space
     * stops the loop and is caught by parseSemanticFile, so spaces read before it stay in the
     * plan.
     */
    private static void parseSpaces(XPath xpath, LoadedFloorPlan floorPlan, Node constructionData)
            throws XPathExpressionException {
        String spacesExpression = "object[@entitytype='Object.Space.Space']";

        NodeList spaceList = (NodeList) xpath.evaluate(spacesExpression, constructionData, XPathConstants.NODESET);

        for (int i = 0; i < spaceList.getLength(); i++) {
            Node space = spaceList.item(i);
            parseSpace(xpath, floorPlan, space);
        }
    }

    /**
     * The space takes its scale from its own scale property, else from the plan; areas without
     * their own scale then inherit the space's. A space whose id is -1 after fillEntity is left
     * out together with all its areas.
     */
    private static void parseSpace(XPath xpath, LoadedFloorPlan floorPlan, Node space) {
        Floor floor = fillEntity(xpath, space, new Floor(), floorPlan, floorPlan.getScale());

        String floorName = floorPlan.getFloorName();
        // A floor name that is missing or empty in the semantic file falls back to the text Floor
        // for every space.
        if (floorName == null || floorName.isEmpty()){
            floorName = "Floor";
        }
        floor.setFloorName(floorName);

        Double scale = floor.getScale();
        int id = floor.getId();

        if (id != -1) {
            floorPlan.addFloor(Integer.valueOf(id), floor);
            // getElementsByTagName finds object elements at any depth below the space, not only
            // direct children; the entitytype check keeps only areas.
            NodeList areas = ((Element) space).getElementsByTagName("object");

            for (int i = 0; i < areas.getLength(); i++) {
                Element areaElement = (Element) areas.item(i);

                if (areaElement.hasAttribute("entitytype")
                        && "Object.Area.Area".equals(areaElement.getAttribute("entitytype"))) {
                    Area2 area = new Area2();
                    area = fillEntity(xpath, areaElement, area, floorPlan, scale);

                    if (area.getId() != -1) {
                        // fillArea runs after fillEntity, so a non-empty Object.Designation
                        // replaces the label taken from Object.Label.
                        area = fillArea(areaElement, area);

                        // The plan indexes areas by OID and the floor by id; an area sharing a key
                        // with an earlier one replaces it in that map.
                        floorPlan.addArea(Integer.valueOf(area.getOid()), area);
                        floor.addArea(area.getId(), area);
                    }
                }
            }
        }
    }

    /**
     * Copies id, label, short name and scale from the entity's property elements, then the outline
     * points of its first graphic polygon, and returns the same entity. Which property holds the
     * scale depends on the entity's getScalePropertyName.
     */
    private static <E extends XmlEntity> E fillEntity(XPath xpath, Node space, E entity, LoadedFloorPlan floorPlan,
                                                      Double defaultScale) {

        // item(0) is the first properties element at any depth in document order, so the entity's
        // own properties must come before those of nested objects; the same holds for graphic
        // below.
        Element propertiesElement = (Element) (((Element) space).getElementsByTagName("properties").item(0));
        NodeList properties = propertiesElement.getElementsByTagName("property");

        for (int i = 0; i < properties.getLength(); i++) {
            LOG.trace(properties.item(i).getNodeName());

            Node property = properties.item(i);
            NamedNodeMap attributes = property.getAttributes();

            String name = attributes.getNamedItem("name").getTextContent();

            if (name.equals("Object.Id")) { // entity identifier
                String value = attributes.getNamedItem("value").getTextContent();
                // A non-numeric Object.Id makes parseInt throw NumberFormatException, which stops
                // parseSpaces.
                int id = Integer.parseInt(value);
                LOG.trace("Object-ID: " + id);

                entity.setId(id);
            } else if (name.equals("Object.Label")) {
                String label = attributes.getNamedItem("value").getTextContent();
                entity.setLabel(label);
            } else if (name.equals("Object.Designation")) {
                String shortName = attributes.getNamedItem("value").getTextContent();
                entity.setShortName(shortName);
            } else if (name.equals(entity.getScalePropertyName())) {
                String scaleString = attributes.getNamedItem("value").getTextContent();
                // An empty scale value is skipped, so the default below can still apply.
                if (!scaleString.isEmpty()) {
                    Double scale = Double.valueOf(Double.parseDouble(scaleString));
                    entity.setScale(scale);
                }
            }
        }

        // For an area without a scale property, this is the scale of its space as passed by
        // parseSpace.
        if (entity.getScale() == null) {
            entity.setScale(defaultScale);
        }

        // points
        Element polygonElement = (Element) (((Element) space).getElementsByTagName("graphic").item(0));
        // Only the first polygon within the first graphic supplies the outline.
        polygonElement = (Element) polygonElement.getElementsByTagName("polygon").item(0);
        ArrayList<Vector2D> outer = readPoints(xpath, polygonElement);

        entity.setPoints(outer);

        return entity;
    }

    /**
     * Reads the properties only areas use. Object.OID and Object.IdParent must be integers, or
     * parseInt throws NumberFormatException; empty StdInt36 and designation values are skipped,
     * leaving the earlier values in place.
     */
    private static Area2 fillArea(Element space, Area2 area) {

        Element propertiesElement = (Element) (((Element) space).getElementsByTagName("properties").item(0));
        NodeList properties = propertiesElement.getElementsByTagName("property");

        for (int i = 0; i < properties.getLength(); i++) {
            LOG.trace(properties.item(i).getNodeName());

            Node property = properties.item(i);
            NamedNodeMap attributes = property.getAttributes();

            String name = attributes.getNamedItem("name").getTextContent();
            if (name.equals("Object.OID")) { // area identifier
                int id = Integer.parseInt(attributes.getNamedItem("value").getTextContent());

                area.setOid(id);
            } else if (name.equals("Object.IdParent")) {
                int idParent = Integer.parseInt(attributes.getNamedItem("value").getTextContent());

                area.setParentId(idParent);
            } else if (name.equals("Object.Area.StdInt36")) {
                String roomNumberInt = attributes.getNamedItem("value").getTextContent();
                if (!roomNumberInt.isEmpty()) {
                    int normedRoomNumber = Integer.parseInt(roomNumberInt);
                    area.setNormedRoomNumber(normedRoomNumber);
                }

            } else if (name.equals("Object.Designation")) {
                String shortName = attributes.getNamedItem("value").getTextContent();
                if (!shortName.isEmpty()) {
                    area.setLabel(shortName);
                }
            }
        }

        return area;
    }

    /**
     * Collects every point element at any depth below the first points element, in document order,
     * each divided by UNIT_SCALE; a points element with no points gives an empty list.
     */
    private static ArrayList<Vector2D> readPoints(XPath xpath, Element element) {

        ArrayList<Vector2D> pointList = new ArrayList<Vector2D>();

        int pointCount = 0;
        Element entityPointsElement = (Element) element.getElementsByTagName("points").item(0);
        NodeList pointsList = entityPointsElement.getElementsByTagName("point");

        for (int i = 0; i < pointsList.getLength(); i++) {
            Node pointXML = pointsList.item(i);

            NamedNodeMap attributes = pointXML.getAttributes();

            double x = Double.parseDouble(attributes.getNamedItem("x").getTextContent()) / UNIT_SCALE;
            double y = Double.parseDouble(attributes.getNamedItem("y").getTextContent()) / UNIT_SCALE;

            pointList.add(new Vector2D(x, y));
            pointCount++;
        }
        return pointList;
    }
}
