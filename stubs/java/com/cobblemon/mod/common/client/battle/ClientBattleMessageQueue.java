// Stand-in for Cobblemon's ClientBattleMessageQueue: every battle line the client has, as text
// sequences; each added line goes to every subscriber, and a new subscriber is first given the
// lines already there.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import net.minecraft.class_5481;

public class ClientBattleMessageQueue {
    private final List<Function1<class_5481, Unit>> listeners = new ArrayList<>();
    private final List<class_5481> messages = new ArrayList<>();

    public void add(Iterable<class_5481> lines) {
        List<class_5481> added = new ArrayList<>();
        lines.forEach(added::add);
        messages.addAll(added);
        for (Function1<class_5481, Unit> listener : List.copyOf(listeners)) {
            added.forEach(listener::invoke);
        }
    }

    public void subscribe(Function1<class_5481, Unit> listener) {
        listeners.add(listener);
        List.copyOf(messages).forEach(listener::invoke);
    }
}
