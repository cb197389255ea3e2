package at.ixdavan.bauinf.db.poi;

/**
 * Additional information on a result, handed to the result list by request id. No code of the
 * tree reads its members yet.
 */
public class AdditionalInfo {
}
