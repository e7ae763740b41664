/*
 * Describes one region of a pooled cache file: its pool slot, its start offset, the bytes in use
 * and the space reserved.
 */
package psft.pt8.cache.memory;

public class Range
{
	int channelId = -1;
    long start = 0;
	long size = 0;
	long capacity = 0;
	boolean isValid = true;

	Range(long start, long size, int channelId)
	{
		this.start = start;
		this.size = size;
		// Reserves 5% extra so a slightly larger value can reuse the region: size 1000 gives
		// capacity 1050.
		this.capacity = Math.round(size * 1.05);
		this.channelId = channelId;
	}

	boolean satisfies(long size)
	{
		return (capacity > size);
	}

	public String toString()
	{
		return new StringBuffer("START--").append(this.start).append(";")
										.append("END--").append(this.start + this.size).append(";")
										.append("CAPACITY--").append(this.capacity).append(";\n")
										.append("isValid--").append(this.isValid).append(";\n")								       
										.toString();
	}
}
