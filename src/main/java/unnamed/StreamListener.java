/*
 * Receives stream start, stop and message events, plus set and clear notices for integer and
 * byte-array keys.
 */
package unnamed;

public interface StreamListener {

	public void onStart();
	public void onMessage(Header2 msg);
	public void onStop();
	
	public void onIntegerSet(Integer keyInt);
	public void onIntegerClear(Integer keyInt);

	public void onDataSet(byte[] keyData);
	public void onDataClear(byte[] keyData);
}
