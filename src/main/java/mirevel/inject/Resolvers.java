package mirevel.inject;

/**
 * 依赖查询者
 * 
 */
public class Resolvers {

}
