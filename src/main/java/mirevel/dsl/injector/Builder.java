/*
 * Collects bindings declared with bind(type) as Binder objects, then copies them into the shared
 * injector's bindings map. Call order matters: all bind calls must come before buildBindings or
 * build. Each Binder becomes an entry keyed by its class and annotation type. A key that is
 * already present is reported to the logger and to Errors, and the existing entry is kept. The
 * injector also registers itself as its own InjectorProvider instance.
 */
package mirevel.dsl.injector;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.inject.Provider;

import mirevel.exception.Errors;
import mirevel.inject.Key;

public class Builder {


    private final InjectorProvider injector;

    public Builder(InjectorProvider injector) {
        this.injector = injector;
    }



    /**
     * See {@link #bind(Class)}.
     */
    public interface IScope {
        void singleton();
    }

    public interface ITo<T> {
        void toInstance(T instance);

        IScope toProvider(Provider<T> provider);

        IScope to(Class<? extends T> implementation);

        void toNamed(Function<String,Provider> providerByName);
    }

    /**
     * See {@link #bind(Class)}.
     */
    public interface IAnnTo<T> extends ITo<T> {
        ITo<T> annotatedWith(Class<? extends Annotation> annotation);
    }
    /**
     * Kept in declaration order, so when two binders share a key the earlier one wins.
     */
    private final List<Binder> binders = Lists.newArrayList();
    /**
     * 连接一个接口
     * @param type 类型
     * @return to
     */
    public <T> IAnnTo<T> bind(Class<T> type) {
        Binder<T> binder = new Binder<>(injector, type);
        binders.add(binder);
        return binder;
    }

    public InjectorProvider build(Errors errors) {
        // buildBindings fills the injector passed to the constructor; the new InjectorProvider
        // serves those bindings through it as its parent.
        InjectorProvider result=new InjectorProvider(injector.logger,injector);
        buildBindings(errors);
        return result;
    }

    public void buildBindings(Errors errors) {
        // Added to the list before the loop, so the injector's self binding is registered along
        // with the user's binders.
        bind(InjectorProvider.class).toInstance(injector);
        for(Binder binder:binders){
            // ann is null for unqualified binders, so such binders share one key per class.
            Key key=new Key(binder.clazz,binder.ann);
            if(injector.bindings.containsKey(key)){
                Binding oldBinding = injector.bindings.get(key);
                injector.logger.error("重复Binding : %s to %s again to %s",key,oldBinding,binder.getBinding());
                errors.addMessage("重复Binding : %s to %s again to %s",key,oldBinding,binder.getBinding());
                // Skips the duplicate rather than failing, so later binders are still registered.
                continue;
            }
            injector.logger.info("add binding : %s to %s",key,binder.getBinding());
            injector.bindings.put(key,binder.getBinding());
        }


    }

    /**
     * Forgets pending binders only; entries already put into the injector stay there.
     */
    public void clear() {
        binders.clear();
    }
}
