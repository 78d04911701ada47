/*
 * Generic reflective CRUD over one table per entity type. The constructor takes the entity class
 * for the subclass and caches its field names, Field objects and column names in the order
 * getDeclaredFields returns them. Each statement is then built as text from these caches with one
 * ? per value, and the values are bound in the same order the text was built. The SQL type of each
 * bound value comes from the entity field's Java type. Conditions are always joined with and, and
 * update binds its set values before its where values.
 */
package com.huawei.rest.data.dao;

import com.huawei.rest.model.Condition;
import com.huawei.rest.model.Conditions;
import com.huawei.rest.model.exception.RestConvertException;
import com.huawei.rest.util.ReflectUtils;
import com.huawei.rest.util.StringUtils;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * Meant to be subclassed with a concrete entity type; the entity needs a no-argument constructor
 * for row mapping, and only Long, String and Integer fields can be read back.
 */
public class BaseDao<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseDao.class);
    /**
     * Field-injected after construction, so the constructor only builds caches and never touches
     * the database.
     */
    @Autowired
    protected JdbcTemplate jdbcTemplate;
    private final RowMapper<T> rowMapper;
    private Class<T> entityClass;
    private String tableName;
    /**
     * The order of this list sets the column order in select statements; fieldMap and
     * fieldToColumnMap are keyed by the same field names.
     */
    private List<String> fieldNameList = new ArrayList<>();
    private Map<String, Field> fieldMap = new LinkedHashMap<>();
    private Map<String, String> fieldToColumnMap = new LinkedHashMap<>();
    private Map<String, String> columnToFieldMap = new LinkedHashMap<>();

    public BaseDao() {
        this.entityClass = ReflectUtils.getSuperClassGenericType(this.getClass());
        this.init(this.entityClass);
        // Any throwable from mapRow is passed on as is through rethrow, without wrapping.
        this.rowMapper = (rs, rowNum) -> {
            try {
                return this.mapRow(rs);
            } catch (Throwable e) {
                throw rethrow(e);
            }
        };
    }

    /**
     * Only non-null fields are written, so omitted columns take whatever the table gives them; one
     * availableFields list drives both the column list and the binding, keeping positions aligned.
     */
    public void insert(T entity) {
        List<String> availableFields = this.getAvailableFields(entity);
        StringBuilder sb = this.createInsertSql(availableFields);
        jdbcTemplate.execute(sb.toString(), (PreparedStatement ps) -> {
            return this.setStatementAndExecute(entity, availableFields, ps);
        });
    }

    /**
     * If the list from Conditions.setValue() is empty, no where clause is added and every row is
     * removed; the call goes through delete, which subclasses may override.
     */
    public void deleteAll() {
        this.delete(Conditions.setValue());
    }

    /**
     * A null conditions object also produces no where clause, deleting every row.
     */
    public void delete(Conditions conditions) {
        StringBuilder sb = this.createDeleteSql(conditions);
        jdbcTemplate.execute(sb.toString(), (PreparedStatement ps) -> {
            this.setPrepareStatement(conditions, ps);
            return ps.execute();
        });
    }

    /**
     * valueSetter must be non-null, since appendSetValue reads its list. Example: one set value
     * and one where condition give update T set a = ? where b = ?, with the set value bound at 1
     * and the where value at 1 + 1 = 2.
     */
    public void update(Conditions valueSetter, Conditions updateConditions) {
        StringBuilder sb = this.createUpdateSql(valueSetter, updateConditions);
        jdbcTemplate.execute(sb.toString(), (PreparedStatement ps) -> {
            this.setPrepareStatement(valueSetter, ps);
            // With no update conditions the start index is never used, because setPrepareStatement
            // returns at once on null.
            this.setPrepareStatement(updateConditions, ps, updateConditions == null ? 0 : valueSetter.getConditionList().size() + 1);
            return ps.execute();
        });
    }

    /**
     * Returns the first row or null; further matches are dropped, and with no order by the
     * database decides which row comes first.
     */
    public T selectOne(Conditions conditions) {
        List<T> rs = this.select(conditions);
        if (rs.isEmpty()) {
            rs.add(null);
        }
        return rs.get(0);
    }

    public List<T> selectAll() {
        return this.select(null);
    }

    /**
     * Placeholders are bound from index 1 in the order the conditions were listed, matching the
     * where clause text.
     */
    public List<T> select(Conditions conditions) {
        StringBuilder sb = this.createSelectSql(conditions);
        return jdbcTemplate.query(sb.toString(), (ps) -> {
            this.setPrepareStatement(conditions, ps);
        }, rowMapper);
    }

    /**
     * Skips field names beginning with $ or __; every other declared field, static ones included,
     * becomes a mapped column.
     */
    private void init(Class<T> entityClass) {
        this.parseTableName(entityClass);
        Field[] declaredFields = entityClass.getDeclaredFields();

        for (Field field : declaredFields) {
            if (!field.getName().startsWith("$") && !field.getName().startsWith("__")) {
                // Needed so private fields can be read for binding and written by mapRow.
                field.setAccessible(true);
                this.fieldMap.put(field.getName(), field);
                this.fieldNameList.add(field.getName());
                String columnName = this.parseColumnName(field);
                this.fieldToColumnMap.put(field.getName(), columnName);
                this.columnToFieldMap.put(columnName, field.getName());
            } else {
                LOGGER.warn("not add field {}", field.getName());
            }
        }

    }

    /**
     * For two available fields this gives insert into T (c1,c2) values (?,?).
     */
    private StringBuilder createInsertSql(List<String> availableFields) {
        StringBuilder sb = new StringBuilder();
        sb.append("insert into ").append(this.tableName).append(" (").append(this.concatColumnByFields(availableFields)).append(")").append(" values (").append(this.getPlaceHolder(availableFields.size())).append(")");
        return sb;
    }

    private StringBuilder createDeleteSql(Conditions conditions) {
        StringBuilder sb = new StringBuilder();
        sb.append("delete from ").append(this.tableName);
        this.appendWhereCondition(sb, conditions);
        return sb;
    }

    private StringBuilder createUpdateSql(Conditions valueSetter, Conditions updateConditions) {
        StringBuilder sb = new StringBuilder();
        sb.append("update ").append(this.tableName);
        this.appendSetValue(sb, valueSetter);
        this.appendWhereCondition(sb, updateConditions);
        return sb;
    }

    private StringBuilder createSelectSql(Conditions conditions) {
        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(this.concatColumnByFields(this.fieldNameList)).append(" from ").append(this.tableName);
        this.appendWhereCondition(sb, conditions);
        return sb;
    }

    /**
     * Reads each field's current value; IllegalAccessException becomes a RestConvertException with
     * code 1.
     */
    private List<String> getAvailableFields(T entity) {
        List<String> availableField = new ArrayList<>();

        try {
            Iterator<String> fieldNames = this.fieldNameList.iterator();

            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                Field field = this.fieldMap.get(fieldName);
                Object value = field.get(entity);
                if (value != null) {
                    availableField.add(fieldName);
                }
            }

            return availableField;
        } catch (IllegalAccessException e) {
            LOGGER.error("error ", e);
            throw new RestConvertException("1", "db error");
        }
    }

    private void parseTableName(Class<T> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        if (table != null && !StringUtils.isBlank(table.name())) {
            this.tableName = table.name();
        } else {
            this.tableName = StringUtils.convertToUnderScoreCase(entityClass.getSimpleName());
        }

    }

    private String parseColumnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        return column != null && !StringUtils.isBlank(column.name()) ? column.name() : StringUtils.convertToUnderScoreCase(field.getName());
    }

    /**
     * Joins the mapped column names with commas and drops the trailing one; an empty list gives an
     * empty string.
     */
    private String concatColumnByFields(List<String> nameList) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> names = nameList.iterator();

        while(names.hasNext()) {
            String name = names.next();
            sb.append(this.fieldToColumnMap.get(name)).append(",");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Example: size 3 gives ?,?,?; zero or a negative size gives an empty string.
     */
    private String getPlaceHolder(int size) {
        StringBuilder sb = new StringBuilder();
        if (size <= 0) {
            return sb.toString();
        } else {
            sb.append('?');

            for(int i = 1; i < size; ++i) {
                sb.append(',').append('?');
            }

            return sb.toString();
        }
    }

    /**
     * Two conditions give " where c1 op1 ? and c2 op2 ?", each op being that condition's
     * getOperation text; null conditions leave the SQL untouched.
     */
    private void appendWhereCondition(StringBuilder sb, Conditions conditions) {
        if (conditions == null) {
            return;
        }
        int index = 0;
        Iterator<Condition> conditionIterator = conditions.getConditionList().iterator();

        while(conditionIterator.hasNext()) {
            Condition condition = conditionIterator.next();
            if (index > 0) {
                sb.append(" and");
            } else {
                sb.append(" where");
            }

            sb.append(" ").append(this.fieldToColumnMap.get(condition.getField())).append(' ').append(condition.getOperation()).append(' ').append("?");
            ++index;
        }

    }

    /**
     * Columns are read by name, so select column order does not matter. JDBC getLong and getInt
     * return 0 for SQL NULL, so null numeric columns come back as 0 while null strings stay null.
     * Any other field type throws and ends the whole query.
     */
    private T mapRow(ResultSet rs) throws SQLException {
        T entity = null;
        if (rs.isClosed()) {
            return entity;
        }

        try {
            entity = this.entityClass.newInstance();
            Iterator<String> fieldNames = this.fieldNameList.iterator();

            while(fieldNames.hasNext()) {
                String fieldName = fieldNames.next();
                Field field = this.fieldMap.get(fieldName);
                String columnName = this.fieldToColumnMap.get(fieldName);
                if (field.getType().equals(Long.class)) {
                    field.set(entity, rs.getLong(columnName));
                } else if (field.getType().equals(String.class)) {
                    field.set(entity, rs.getString(columnName));
                } else if (field.getType().equals(Integer.class)) {
                    field.set(entity, rs.getInt(columnName));
                } else {
                    LOGGER.error("not support {} -> {} {}", new Object[]{columnName, field.getType(), field.getName()});
                    throw new UnsupportedOperationException("cannot handle type");
                }
            }
        } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.error("err ", e);
        }

        return entity;
    }

    /**
     * index starts at 1 and advances with the same iteration over availableFields that produced
     * the column list, so each value lands in its own column's placeholder.
     */
    private Boolean setStatementAndExecute(T entity, List<String> availableFields, PreparedStatement ps) throws SQLException, DataAccessException {
        try {
            int index = 1;

            for(Iterator<String> fieldNames = availableFields.iterator(); fieldNames.hasNext(); ++index) {
                String fieldName = fieldNames.next();
                Field field = this.fieldMap.get(fieldName);
                Object value = field.get(entity);
                // The SQL type is derived from the field's declared Java type, not from the value.
                StatementCreatorUtils.setParameterValue(ps, index, StatementCreatorUtils.javaTypeToSqlParameterType(field.getType()), value);
            }
        } catch (IllegalAccessException e) {
            LOGGER.error("error ", e);
        }

        return ps.execute();
    }

    private void setPrepareStatement(Conditions conditions, PreparedStatement ps) throws SQLException {
        setPrepareStatement(conditions, ps, 1);
    }

    /**
     * startIndex lets update place its where values after its set values. Each condition's field
     * must be a key of fieldMap, because that field's declared type picks the SQL type.
     */
    private void setPrepareStatement(Conditions conditions, PreparedStatement ps, int startIndex) throws SQLException {
        if (conditions == null) {
            return;
        }

        int index = startIndex;

        for(Iterator<Condition> conditionIterator = conditions.getConditionList().iterator(); conditionIterator.hasNext(); ++index) {
            Condition condition = conditionIterator.next();
            Field field = this.fieldMap.get(condition.getField());
            Object value = condition.getValue();
            StatementCreatorUtils.setParameterValue(ps, index, StatementCreatorUtils.javaTypeToSqlParameterType(field.getType()), value);
        }

    }

    /**
     * Example: two setters give " set c1 = ?, c2 = ?"; the values are bound later in the same
     * order.
     */
    private void appendSetValue(StringBuilder sb, Conditions updateConditions) {
        int index = 0;
        Iterator<Condition> conditionIterator = updateConditions.getConditionList().iterator();

        while(conditionIterator.hasNext()) {
            Condition condition = conditionIterator.next();
            if (index > 0) {
                sb.append(",");
            } else {
                sb.append(" set");
            }

            sb.append(" ").append(this.fieldToColumnMap.get(condition.getField())).append(" = ?");
            ++index;
        }

    }

    // Rethrows any throwable without having to declare it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable propagates and the declared
        // return is never reached.
        throw (T) thrown;
    }
}
