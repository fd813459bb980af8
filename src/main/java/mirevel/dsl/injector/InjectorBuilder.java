/*
 * Static entry point that forwards BIND calls to the Builder obtained from Context.
 */
package mirevel.dsl.injector;

import mirevel.context.Context;

public class InjectorBuilder {
    private static Builder builder() {
        return Context.getInstance(Builder.class);
    }
    public static  <T> Builder.IAnnTo<T> BIND(Class<T> type){
        return builder().bind(type);
    }

}
