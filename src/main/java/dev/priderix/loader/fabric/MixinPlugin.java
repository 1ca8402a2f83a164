/*
 * Hooks the loader into Mixin's handling of its own config. Every mixin applies unconditionally.
 * After Mixin has applied one to a target class, the class tree is passed to
 * LoaderCore.transformEmbedded, keyed by its internal name.
 */
package dev.priderix.loader.fabric;

import dev.priderix.loader.impl.LoaderCore;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Plugin of the loader's mixin config: hands each class that {@code TransformTargets} lists to
 * the loader, so the loader's and the mods' transformers patch it in Fabric.
 */
public final class MixinPlugin implements IMixinConfigPlugin {

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        // Runs after the mixin, so the loader's transformers see the class with the mixin already
        // merged in. ASM's ClassNode.name is the slash-separated internal name.
        LoaderCore.transformEmbedded(targetClass.name, targetClass);
    }
}
