/*
 * Declares filling this object from the fields of a ProtocolMessage.
 */
package lansaren.businessobject.runtime;

import lansaren.protocol.runtime.ProtocolMessage;

public interface ProtocolDecodable {
    public void                     fromMessage(ProtocolMessage message);
}
