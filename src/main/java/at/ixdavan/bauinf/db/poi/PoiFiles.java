package at.ixdavan.bauinf.db.poi;

import at.ixdavan.bauinf.db.CadmsDB;
import at.ixdavan.bauinf.db.POI;

import java.util.ArrayList;
import java.util.List;

public class PoiFiles extends PoiListBase<PoiFile> {

    public PoiFiles(POI poi) {
        super(poi);
    }

    @Override
    protected List<PoiFile> loadItems(POI poi) {
        return PoiFile.loadForPoi(poi);
    }

    public boolean hasFunction(FileFunction f) {
        return getByFunction(f) != null;
    }

    /**
     * The hash is converted to its string form and compared with each file content's stored hash
     * string.
     */
    public boolean hasFileWithHash(byte[] hash) {
        boolean res = false;
        String hashStr = CadmsDB.bytesToString(hash);
        for (PoiFile file : super.getItems()) {
            if (file.getFileStore().getMd5Sum().equals(hashStr)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * Returns a list of all file references to the current POI, that match one or more of
     * the given functions.
     * If functions is null or empty the list is empty, too.
     */
    public List<PoiFile> getByFunctions(FileFunction... functions) {
        List<PoiFile> filtered = new ArrayList<PoiFile>();
        if (functions != null && functions.length > 0) {
            for (PoiFile file : super.getItems()) {
                for (int i = 0; i < functions.length; i++) {
                    if (functions[i].equals(file.getFunction())) {
                        filtered.add(file);
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Returns a list of all file references whose function has one of the given types.
     */
    public List<PoiFile> getByTypes(FileFunctionType... functionTypes) {
        List<PoiFile> res;
        if (functionTypes == null || functionTypes.length == 0) {
            res = new ArrayList<PoiFile>();
        } else {
            FileFunction[] functions = new FileFunction[functionTypes.length];
            for (int i = 0; i < functionTypes.length; i++) {
                functions[i] = functionTypes[i].toFileFunction();
            }
            res = getByFunctions(functions);
        }
        return res;
    }

    /**
     * Returns the first file reference to the current POI, that has the given function/purpose.
     * If there is no reference of that function, null is returned.
     */
    public PoiFile getByFunction(FileFunction function) {
        PoiFile searched = null;
        for (PoiFile file : super.getItems()) {
            if (function.equals(file.getFunction())) {
                searched = file;
                break;
            }
        }
        return searched;
    }

    /**
     * False as soon as a function marked once-per-POI occurs on more than one file. An empty item
     * list is valid.
     */
    public boolean hasValidFunctionCounts() {
        boolean valid = true;
        for (PoiFile file : super.getItems()) {
            if (file.getFunction().isOnlyOncePerPoi() && getByFunctions(file.getFunction()).size() > 1) {
                valid = false;
                break;
            }
        }
        return valid;
    }
}
