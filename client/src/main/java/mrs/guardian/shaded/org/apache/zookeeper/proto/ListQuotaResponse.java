/*
 * Carries four long values, a limit and a stat for node count and for bytes, and moves them
 * through Jute archives. serialize and deserialize write and read the fields in one fixed order.
 * write and readFields wrap those two methods for plain binary streams. toString, compareTo,
 * equals and hashCode each walk the same four fields, so adding or reordering a field means
 * changing all of them together.
 */
package mrs.guardian.shaded.org.apache.zookeeper.proto;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.jute.BinaryInputArchive;
import org.apache.jute.BinaryOutputArchive;
import org.apache.jute.InputArchive;
import org.apache.jute.OutputArchive;
import org.apache.jute.Record;
import org.apache.jute.ToStringOutputArchive;
import org.apache.yetus.audience.InterfaceAudience;

/**
 * A record created by a server in response to a ListQuota request.
 */
@InterfaceAudience.Public
public class ListQuotaResponse implements Record {

    private long numNodesLimit;
    private long numNodesStats;
    private long bytesLimit;
    private long bytesStats;
    /**
     * Leaves all four fields at 0 until deserialize or readFields fills them from a stream.
     */
    public ListQuotaResponse() {
    }

    public ListQuotaResponse(long numNodesLimit, long numNodesStats,
            long bytesLimit, long bytesStats) {
        this.numNodesLimit = numNodesLimit;
        this.numNodesStats = numNodesStats;
        this.bytesLimit = bytesLimit;
        this.bytesStats = bytesStats;
    }
    public long getNumNodesLimit() {
        return numNodesLimit;
    }
    public void setNumNodesLimit(long l) {
        numNodesLimit = l;
    }
    public long getNumNodesStats() {
        return numNodesStats;
    }
    public void setNumNodesStats(long l) {
        numNodesStats = l;
    }
    public long getBytesLimit() {
        return bytesLimit;
    }
    public void setBytesLimit(long l) {
        bytesLimit = l;
    }
    public long getBytesStats() {
        return bytesStats;
    }
    public void setBytesStats(long l) {
        bytesStats = l;
    }

    @Override
    public void serialize(OutputArchive archive, String tag) throws IOException {
        // The order of these writes is the wire layout: deserialize must read the same four longs
        // in the same order, or the values land in the wrong fields.
        archive.startRecord(this, tag);
        archive.writeLong(numNodesLimit, "numNodesLimit");
        archive.writeLong(numNodesStats, "numNodesStats");
        archive.writeLong(bytesLimit, "bytesLimit");
        archive.writeLong(bytesStats, "bytesStats");
        archive.endRecord(this, tag);
    }

    @Override
    public void deserialize(InputArchive archive, String tag) throws IOException {
        // Reads exactly four longs. If the stream ends early, the underlying DataInput throws an
        // EOFException, which is an IOException. Fields already read keep their new values, and
        // the rest keep their old ones.
        archive.startRecord(tag);
        numNodesLimit = archive.readLong("numNodesLimit");
        numNodesStats = archive.readLong("numNodesStats");
        bytesLimit = archive.readLong("bytesLimit");
        bytesStats = archive.readLong("bytesStats");
        archive.endRecord(tag);
    }

    @Override
    public String toString() {
        // Renders the same four fields through a text archive. Any failure is printed to standard
        // error, and the literal ERROR is returned instead of an exception.
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ToStringOutputArchive archive = new ToStringOutputArchive(stream);
            archive.startRecord(this, "");
            archive.writeLong(numNodesLimit, "numNodesLimit");
            archive.writeLong(numNodesStats, "numNodesStats");
            archive.writeLong(bytesLimit, "bytesLimit");
            archive.writeLong(bytesStats, "bytesStats");
            archive.endRecord(this, "");
            // The text archive produces bytes, which are decoded here as UTF-8.
            return new String(stream.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return "ERROR";
    }

    /**
     * Wraps a plain DataOutput in a binary archive with an empty tag, and pairs with readFields so
     * a record written here can be read back.
     */
    public void write(DataOutput out) throws IOException {
        BinaryOutputArchive archive = new BinaryOutputArchive(out);
        serialize(archive, "");
    }

    public void readFields(DataInput in) throws IOException {
        BinaryInputArchive archive = new BinaryInputArchive(in);
        deserialize(archive, "");
    }

    /**
     * Orders records by the four fields in declaration order, compares each as a signed long and
     * stops at the first difference. For example, equal node limits but node stats of 5 and 9
     * return -1 without looking at the byte fields. Any argument that is not a ListQuotaResponse,
     * null included, throws ClassCastException.
     */
    public int compareTo (Object oPeer) throws ClassCastException {
        if (!(oPeer instanceof ListQuotaResponse)) {
            throw new ClassCastException("Comparing different types of records.");
        }
        ListQuotaResponse peer = (ListQuotaResponse) oPeer;
        int ret = 0;
        // The explicit three-way comparison avoids subtracting two longs, which could overflow and
        // flip the sign of the result.
        ret = (numNodesLimit == peer.numNodesLimit)? 0 :((numNodesLimit<peer.numNodesLimit)?-1:1);
        if (ret != 0) {
            return ret;
        }
        ret = (numNodesStats == peer.numNodesStats)? 0 :((numNodesStats<peer.numNodesStats)?-1:1);
        if (ret != 0) {
            return ret;
        }
        ret = (bytesLimit == peer.bytesLimit)? 0 :((bytesLimit<peer.bytesLimit)?-1:1);
        if (ret != 0) {
            return ret;
        }
        ret = (bytesStats == peer.bytesStats)? 0 :((bytesStats<peer.bytesStats)?-1:1);
        if (ret != 0) {
            return ret;
        }
        return ret;
    }

    @Override
    public boolean equals(Object oPeer) {
        // Null or an object of another type returns false. Otherwise the fields are compared one
        // by one, so equals returns true exactly when compareTo would return 0.
        if (!(oPeer instanceof ListQuotaResponse)) {
            return false;
        }
        if (oPeer == this) {
            return true;
        }
        ListQuotaResponse peer = (ListQuotaResponse) oPeer;
        boolean ret = false;
        ret = (numNodesLimit == peer.numNodesLimit);
        if (!ret) {
            return ret;
        }
        ret = (numNodesStats == peer.numNodesStats);
        if (!ret) {
            return ret;
        }
        ret = (bytesLimit == peer.bytesLimit);
        if (!ret) {
            return ret;
        }
        ret = (bytesStats == peer.bytesStats);
        if (!ret) {
            return ret;
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Folds the same four fields that equals uses, with 17 as the seed and 37 as the
        // multiplier, so equal records hash alike. Long.hashCode mixes the high and low 32 bits of
        // each value. With all fields 0 the result is 17 × 37^4 = 31860737.
        int result = 17;
        int ret;
        ret = Long.hashCode(numNodesLimit);
        result = 37 * result + ret;
        ret = Long.hashCode(numNodesStats);
        result = 37 * result + ret;
        ret = Long.hashCode(bytesLimit);
        result = 37 * result + ret;
        ret = Long.hashCode(bytesStats);
        result = 37 * result + ret;
        return result;
    }

    /**
     * Returns a constant string that does not depend on any field value.
     */
    public static String signature() {
        return "LListQuotaResponse(llll)";
    }
}
