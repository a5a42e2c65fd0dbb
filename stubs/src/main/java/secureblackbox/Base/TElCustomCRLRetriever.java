// Stand-in for the SecureBlackbox TElCustomCRLRetriever: the base of CRL retrievers.
package secureblackbox.Base;

public abstract class TElCustomCRLRetriever {

	/** Whether this retriever can fetch a CRL from a location of the given name type. */
	public abstract boolean supports(TSBGeneralName nameType, String location);
}
