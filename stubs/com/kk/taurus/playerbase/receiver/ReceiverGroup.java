// Stand-in for the playerbase library's ReceiverGroup: receivers by key, plus shared values that
// are passed on to every receiver when put.
package com.kk.taurus.playerbase.receiver;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReceiverGroup {
    private final Map<String, IReceiver> receivers = new LinkedHashMap<>();
    private final GroupValue groupValue = new GroupValue();

    public void addReceiver(String key, IReceiver receiver) {
        receivers.put(key, receiver);
    }

    public IReceiver getReceiver(String key) {
        return receivers.get(key);
    }

    public Collection<IReceiver> getReceivers() {
        return receivers.values();
    }

    public GroupValue getGroupValue() {
        return groupValue;
    }

    public class GroupValue {
        private final Map<String, Boolean> values = new HashMap<>();

        public void putBoolean(String key, boolean value) {
            values.put(key, value);
            for (IReceiver receiver : receivers.values()) receiver.onValueUpdate(key, value);
        }

        public boolean getBoolean(String key) {
            Boolean value = values.get(key);
            return value != null && value;
        }
    }
}
