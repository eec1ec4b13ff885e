package au.ixvito;

import java.util.List;

/**
 * Receives the chunks of one frame read from a Bluetooth stream.
 */
public interface AUIStreamData
{
	void OnNewData(List<byte[]> data);
}
