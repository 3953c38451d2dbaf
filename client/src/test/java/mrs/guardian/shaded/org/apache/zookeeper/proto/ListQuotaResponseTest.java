/*
 * Round-trips a ListQuotaResponse through DataOutput and DataInput, then checks equality, hash
 * codes and field-by-field ordering.
 */
package mrs.guardian.shaded.org.apache.zookeeper.proto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The ListQuotaResponse record.
 */
class ListQuotaResponseTest {

    @Test
    void serializesAndOrdersByItsFields() throws Exception {
        ListQuotaResponse response = new ListQuotaResponse(10, 3, Long.MAX_VALUE, 512);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        response.write(new DataOutputStream(bytes));
        // The encoded size is pinned at 32 bytes, which matches four 8-byte fields.
        assertEquals(32, bytes.size());
        ListQuotaResponse read = new ListQuotaResponse();
        read.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(response, read);
        assertEquals(response.hashCode(), read.hashCode());

        // The first fields tie at 10, so the second decides: 3 < 4 makes response smaller,
        // whatever the later fields hold.
        assertTrue(response.compareTo(new ListQuotaResponse(10, 4, 0, 0)) < 0);
        // With the first two fields equal, the third decides; Long.MAX_VALUE against
        // Long.MIN_VALUE must compare as greater, a gap that overflows a long if taken by
        // subtraction.
        assertTrue(response.compareTo(new ListQuotaResponse(10, 3, Long.MIN_VALUE, 0)) > 0);
    }
}
