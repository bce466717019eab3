/*
 * Declares writing this object's state into a given ProtocolMessage.
 */
package lansaren.businessobject.runtime;

import lansaren.protocol.runtime.ProtocolMessage;

public interface ProtocolEncodable {
    public void                     toMessage(ProtocolMessage message);
}
