/*
 * Injects dependencies into an object by reflection, handling fields first and then methods. Only
 * non-static members marked @Inject are injected, and each superclass is processed before its
 * subclass. Primitive and String fields are read from the Properties instance and converted with
 * TypeCoercer. All other fields and method parameters come from the DynObject, by type and
 * optional @Named value. A field failure throws and stops injection, while a method failure is
 * recorded in Err and that method is skipped.
 */
package mirevel.dsl.injector;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Named;

import mirevel.Injector;
import mirevel.core.DynObject;
import mirevel.engine.context.Err;
import mirevel.log.ILog;
import mirevel.type.TypeCoercer;

public class DynObjectInjector implements Injector{

    private final DynObject dynObject;
    public DynObjectInjector(DynObject dynObject) {
        this.dynObject = dynObject;
    }
    /**
     * 首先注入字段,字段注入类型为{@link javax.inject.Named},{@link javax.inject.Inject}
     * 之后注入方法
     */
    @Override
    public void inject(Object tar) {
        // The logger is fetched once and passed down through the recursion.
        ILog log=dynObject.getInstance(ILog.class);
        Class clazz = tar.getClass();
        // Fields are set first so that injected methods can already use injected field values.
        injectFields(tar, log, clazz);
        injectMethods(tar, log, clazz);
    }

    private void injectMethods(Object tar, ILog log, Class clazz) {
        // The recursion bottoms out at Object, so for B extends A, A's members are handled before
        // B's.
        if (clazz == Object.class) return;
        injectMethods(tar,log,clazz.getSuperclass());
        for(Method method:clazz.getDeclaredMethods()){
            if(Modifier.isStatic(method.getModifiers())) continue;
            if (method.isAnnotationPresent(Inject.class)) {
                injectMethod(method,tar,clazz,log);
            }
        }
    }

    private void injectFields(Object tar, ILog log, Class clazz) {
        if (clazz == Object.class) return;
        injectFields(tar,log,clazz.getSuperclass());
        for(Field field:clazz.getDeclaredFields()){
            if(Modifier.isStatic(field.getModifiers())) continue;
            if (field.isAnnotationPresent(javax.inject.Inject.class)) {
                injectField(field,tar,clazz,log);
            }
        }
    }

    private Object resolve(Class type,Named ann){
        return ann==null?dynObject.getInstance(type):dynObject.getInstance(type,ann.value());
    }

    private Object resolve(Class type,Annotation[] anns){
        Named ann=null;
        // Only the first @Named among a parameter's annotations counts; any other annotations are
        // ignored.
        for(Annotation an:anns){
            if(an instanceof Named) {
                ann = (Named) an;
                break;
            }
        }
        return resolve(type,ann);
    }

    private void injectField(Field field,Object tar,Class clazz,ILog log){
        try {
            Named ann=field.getAnnotation(Named.class);
            //基本类型或String从Properties中读取,其他类型从DynObject中获取
            Object obj=null;
            if(field.getType().isPrimitive()||field.getType()== String.class){
                // Without @Named, a field port declared in com.x.Server is read from the key
                // "com.x.Server.port"; with @Named("db.port"), the key is "db.port".
                String key=ann==null? clazz.getName()+"."+field.getName():ann.value();
                Properties properties = dynObject.getInstance(Properties.class);
                if(properties!=null)  obj = properties.getProperty(key);
                // Property values are Strings, so an int field has getType() int.class, which
                // differs from String, and the value is coerced; a String field is left as is.
                if(obj!=null&&obj.getClass()!=field.getType()) {
                    obj = dynObject.getInstance(TypeCoercer.class).coerce(obj, field.getType());
                }
            }else {
                obj=resolve(field.getType(), ann);
            }
            // A missing Properties instance, a missing key or an unresolved object all end here.
            if(obj==null) throw InjectorProvider.injectFailed(field,"没有找到值!");
            // Allows private fields to be set.
            field.setAccessible(true);
            field.set(tar,obj);
            log.info("inject field : %s.%s!",field.getDeclaringClass().getName(),field.getName());
        }catch (Exception e){
            throw InjectorProvider.injectFailed(field,e);
        }
    }

    private void injectMethod(Method method,Object tar,Class clazz,ILog log){
        Object[] inputs=null;
        boolean ok=true;
        Class[] clazzes= method.getParameterTypes();
        Annotation[][] anns=method.getParameterAnnotations();
        // Parameterless methods leave inputs null and take the no-argument invoke branch.
        if(clazzes.length>0) {
            inputs=new Object[clazzes.length];
            for(int i=0,len=inputs.length;i<len;i++){
                //使用DynObject进行获取,如果为null,则错误
                inputs[i]=resolve(clazzes[i],anns[i]);
                // Every parameter is still checked, so all missing types are recorded before the
                // method is skipped.
                if(inputs[i]==null) {
                    Err.addError("inject method %s.%s failed! 当前DynObject没有类型%s", clazz.getName(), method.getName(),clazzes[i].getName());
                    ok=false;
                }
            }
        }
        if(!ok) return;
        try {
            method.setAccessible(true);
            if (inputs==null) {
                method.invoke(tar);
            } else {
                method.invoke(tar, inputs);
            }
            log.info("inject method %s.%s!", clazz.getName(), method.getName());
        }catch (InvocationTargetException e){
            log.error(e.getCause(),method.getName());
            Err.addError(e.getCause(), "inject method %s.%s failed!", clazz.getName(), method.getName());
        }catch (Exception e){
            log.error(e,method.getName());
            Err.addError(e, "inject method %s.%s failed!", clazz.getName(), method.getName());
        }
    }
}
