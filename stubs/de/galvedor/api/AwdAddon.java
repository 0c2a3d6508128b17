/* Stand-in for the addon host's API, see README. */
package de.galvedor.api;

/** Base of every addon; the host hands in the context, then enables the addon. */
public abstract class AwdAddon {

    private AddonContext context;

    /** Called by the host once, before onEnable. */
    public final void init(AddonContext context) {
        this.context = context;
    }

    protected final AddonContext ctx() {
        return context;
    }

    public abstract void onEnable();
}
