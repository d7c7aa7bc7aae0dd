package com.hp.asd.mpmu.server.common;

/**
 * help in translating internal IDs found in Marvel objects to formatted
 * MAC address, to ease service identification.
 * @see com.hp.asd.mpmu.server.common.ServerConfiguration
 */
public interface AddressTranslation
{
        /**
         * translate the id from Marvel to a properly formatted
         * MAC address. Anyone that needs to do some comparison are highly
         * suggested to do that using this system.
         * @param id the id found in Marvel that was received from Marvel
         * @return a properly formatted MAc address
         */
        public String translateMarvelId(String id);
}
