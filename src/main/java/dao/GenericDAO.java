/*
 * Maps Entity subclasses to SQLite tables by reflection, through one shared instance that opens
 * the database with an SQLiteOpenHelper whose onCreate builds the LogDbEntry table. Reads run a
 * raw SELECT and copy each result column into the field of the same name on the class or a
 * superclass, caching that column-to-field order per class. Saves walk the declared fields up the
 * class hierarchy, get an INSERT or UPDATE from StatementBuilder (cached per table and mode), and
 * bind values in the same field order. Deletes and other statements go through execute.
 */
package dao;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.widget.Toast;

import com.prilelia.synccal.log.model.Entity;
import com.prilelia.synccal.log.model.LogDbEntry;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericDAO {

	private Class[] supportedClasses = new Class[] {LogDbEntry.class};
	
	/**
	 * Declared fields per class, shared by saveRow and StatementBuilder so both walk the fields in
	 * the same order and the placeholders line up with the bound values.
	 */
	private Map fieldCache = new HashMap();
	/**
	 * Built statements keyed by table name plus insert flag, for example "LogDbEntry_true" for
	 * inserts and "LogDbEntry_false" for updates.
	 */
	private Map statementCache = new HashMap();
	/**
	 * Per class, the field for each result column, indexed by column position. It is filled from
	 * the first row of the first query on that class and reused by position afterwards, so later
	 * queries on that class must return the same columns in the same order.
	 */
	private Map columnFieldCache = new HashMap();
	private Map columnTypeCache = new HashMap();
	
	private SQLiteOpenHelper openHelper;
	private Context context;
	private SQLiteDatabase database;
	private static GenericDAO instance;
	private String databaseName;
	private ContentResolver contentResolver;

	/**
	 * Set to true only when onCreate ran, that is, when the helper had to create the database.
	 */
	public boolean created = false;
	
	
	/**
	 * When passed to queryEntities, each filled row goes to onRow as it is read instead of being
	 * collected into the returned list.
	 */
	public interface RowCallback {
	
		void onRow(Entity row);
	
	}

	protected GenericDAO(Context context, String databaseName, final ContentResolver resolver, boolean donttest, Activity activity) {
		this.context = context;
		this.databaseName = databaseName;
		this.contentResolver = resolver;
		isSavedToSdCard();

		this.openHelper = new SQLiteOpenHelper(context, databaseName, null, 1) {
		
			@Override
			public void onCreate(SQLiteDatabase db) {
				createTable(db, context);
			}
		
			@Override
			public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
				upgradeTable(database, oldVersion, context, resolver);
			}
		};
		// Opening here means the first query or save normally finds database set; if opening
		// failed it stays null and later calls open it on demand.
		openDatabase();
	}
	
	private void openDatabase() {
		try {
			// Guarded by the static lock rather than the instance, so this call can run alongside
			// the synchronized instance methods.
			synchronized (lock) {
				this.database = openHelper.getWritableDatabase();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Open failures are shown to the user as a toast instead of being thrown, so
			// construction still succeeds.
			Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Creates the instance on first use with the fixed name "synccal.sqlite". Every later call
	 * runs openDatabase again, and SQLiteOpenHelper returns its already open database when there
	 * is one.
	 */
	public static synchronized GenericDAO getInstance(Context context) {
		if (instance == null) {
			instance = GenericDAO.initialize(context, "synccal.sqlite", context.getContentResolver(), false, null);
		}
		if (instance != null) {
			instance.openDatabase();
		}
		return instance;
	}


	/**
	 * Uses the simple class name as the table name, for example "a.b.LogDbEntry" becomes
	 * "LogDbEntry".
	 */
	private String getTableName(Class clazz) {
		String name = clazz.getName();
		if (name.lastIndexOf(".") > 0) {
			return name.substring(name.lastIndexOf(".") + 1);
		} else {
			return name;
		}
	}

	private static final Object lock = new Object();
	
	/**
	 * The first call fixes the database name; later calls return the existing instance and ignore
	 * their arguments.
	 */
	public static synchronized GenericDAO initialize(Context context, String databaseName, ContentResolver resolver, boolean donttest, Activity activity) {
		if (instance == null) {
			Log.d("AppLog", "init db");
			instance = new GenericDAO(context, databaseName, resolver, donttest, activity);
		}
		return instance;
	}

	
	private synchronized List queryEntities(Class clazz, String sql, List params, RowCallback r) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = this.database;
			if (db == null) {
				try {
					db = openHelper.getWritableDatabase();
					this.database = db;
				} catch (Exception e) {
					throw new SQLException("Database could not be opened: " + e.toString());
				}
			}
			
			List objects = new ArrayList();			
			// Parameters are bound as strings in list order; a null list binds nothing.
			c = db.rawQuery(sql, params == null ? new String[] {} : (String[])params.toArray(new String[params.size()]));
			List<Field> supportedFields = null;
			List<Class> supportedTypes = null;
			List<Field> newFields = null;
			List<Class> newTypes = null;
			// fields and types matching the result columns are cached per class
			supportedFields = (List<Field>)columnFieldCache.get(clazz);
			supportedTypes = (List<Class>)columnTypeCache.get(clazz);	
			if (supportedFields == null) {
				newFields = new ArrayList<Field>();				
				newTypes = new ArrayList<Class>();
			}
			while (c.moveToNext()) {
				try {
					Entity obj = null;
					// Needs an accessible no-arg constructor; if instantiation or a field write
					// fails, the rest of that row is skipped and the loop moves on to the next
					// row.
					obj = (Entity)clazz.newInstance();
					if (r == null) {
						objects.add(obj);
					}
					int count = c.getColumnCount();
					for (int i=0; i<count; i++) {
						String columnName = c.getColumnName(i);
						Class fieldOwner = clazz;
						Field f = null;
						Class t = null;
						if (supportedFields != null) {
							f = supportedFields.get(i);
							t = supportedTypes.get(i);
						} else {
							// Searches the class and then each superclass for a field named like
							// the column. If no class declares it, getSuperclass eventually
							// returns null, the next lookup throws NullPointerException, and the
							// process exits.
							while (f == null) {
							    try {
									f = fieldOwner.getDeclaredField(columnName);
									f.setAccessible(true);
									break;
							    } catch  (NoSuchFieldException ex) {
							    	// look in the superclass next
							    } catch  (NullPointerException ex) {
									ex.printStackTrace();
									System.err.println("Field " + columnName + " not found!");
								   System.exit(-1);
							    }
							    fieldOwner = fieldOwner.getSuperclass();
							}
							newFields.add(f);
							t = f.getType();
							newTypes.add(t);
						}
						
	    				// Dates come from epoch milliseconds (SQL NULL gives null), enums from
	    				// ordinals, and booleans from any non-zero integer. Fields of any other
	    				// type keep their default value.
	    				if (t == String.class) {
	    					f.set(obj, c.getString(i));
	    				} else if (t == long.class) {
	    					f.setLong(obj, c.getLong(i));
	    				} else if (t == Date.class) {
	    					f.set(obj, c.isNull(i) ? null : new Date(c.getLong(i)));
	    				} else if (t.isEnum()) {
	    					int index = c.getInt(i);
	    					Object[] enums = t.getEnumConstants();
	    					if ((index >= 0) && (index < enums.length)) {
	    						f.set(obj, enums[index]);
	    					} else {
	    						// An out-of-range ordinal, for example 7 for an enum with three
	    						// constants, falls back to the first constant and is logged.
	    						f.set(obj, enums[0]);
	    						Log.e("AppLog", "Unknown enum value! index=" + index + " element0=" + enums[0].toString());
	    					}
	    				} else if (t == int.class) {
		    				f.setInt(obj, c.getInt(i));
	    				} else if (t == boolean.class) {
		    				f.setBoolean(obj, c.getInt(i) != 0);
	    				} else if (t == byte[].class) {
		    				f.set(obj, c.getBlob(i));
	    				}
					}
					// The cache is stored once the first row has resolved every column, so later
					// rows and queries index by position.
					if (supportedFields == null) {
						columnFieldCache.put(clazz, newFields);
						columnTypeCache.put(clazz, newTypes);
						supportedFields = newFields;
						supportedTypes = newTypes;
					}
					if (r != null) {
						r.onRow(obj);
					}
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
	    			e.printStackTrace();
				}
			}
			
			// With a callback the rows have already been delivered, so the result is null.
			return r == null ? objects : null;
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Column names must match the entity's field names, because both reading and saving map
	 * columns to fields by name.
	 */
	private void createTable(SQLiteDatabase db, Context context) {
		created = true;
		db.execSQL("CREATE TABLE LogDbEntry(pk integer primary key, category integer, messageType integer, creationDate date, message varchar(4096))");
	}

	private void upgradeTable(SQLiteDatabase database, int oldVersion, Context context, ContentResolver resolver) {
	}
	
	/**
	 * With pk set, the row is always inserted using the entity's current key; otherwise a key of 0
	 * means insert and any other key means update.
	 */
	private synchronized void saveRow(Entity entity, SQLiteDatabase db, boolean pk) {
		if (db == null) {
			try {
				db = openHelper.getWritableDatabase();
			} catch (Exception e) {
				throw new SQLException("Database could not be opened: " + e.toString());
			}
		}
		
		entity.preSave();
		
		long val = entity.getPk();
		boolean insert = val == 0;
		if (pk) {
			insert = true;
		}
		StatementBuilder st =  null;
		String pid = getTableName(entity.getClass()) + "_" + insert;
		// Explicit-key inserts are neither read from nor stored in the cache, because they need
		// "?" instead of "NULL" for pk but would share the "_true" key.
		if (!pk) {
			st = (StatementBuilder) statementCache.get(pid);
		}
		if (st == null) {
			st = new StatementBuilder(entity, insert, pk).build();
			if (!pk) {
				statementCache.put(pid, st);
			}
		}
		String sql = st.getSql();
		Class clazz = entity.getClass();
		List values = new ArrayList();
		Set<String> fieldNames = new HashSet<String>();
		if (pk) {
			// The explicit key goes first, matching the "?" that follows "(pk" in the VALUES list.
			values.add(val);
		}
		while (clazz != null) {
			Field[] fields = (Field[]) fieldCache.get(clazz);
			if (fields == null) {
				fields = clazz.getDeclaredFields();
				fieldCache.put(clazz, fields);
			}
			int fieldCount = fields.length;
			for (int i = 0; i < fieldCount; i++) {
				Field field = fields[i];
				try {
					field.setAccessible(true);
					String fieldName = field.getName();
					Object fieldValue = field.get(entity);
					
					// These skip rules must match StatementBuilder.build exactly; any difference
					// shifts every value that follows onto the wrong column.
					if ("pk".equals(fieldName)) {
						continue;
					}
					if (fieldName.startsWith("_")) {
						continue;
					}		
					// A name already taken from a subclass hides the superclass field of the same
					// name, as in the query lookup.
					if (fieldNames.contains(fieldName)) {
						continue;
					}
					if (fieldName.equals("CREATOR")) {
						continue;
					}
					if (fieldName.startsWith("shadow$")) {
						continue;
					}
					if (fieldName.startsWith("$change")) {
						continue;
					}
					if (fieldName.equals("serialVersionUID")) {
						continue;
					}
					
					// Dates are stored as millisecond strings and enums as ordinal integers,
					// matching what queryEntities reads back.
					if (fieldValue instanceof Date) {
						fieldValue = "" + ((Date)fieldValue).getTime();
					} else if (fieldValue instanceof Enum<?>) {
						fieldValue = ((Enum)fieldValue).ordinal();
					}
					
					fieldNames.add(fieldName);
					values.add(fieldValue);
				} catch (final IllegalAccessException e) {
					e.printStackTrace();
				}
			}
			clazz = clazz.getSuperclass();
		}
		if (!insert) {
			// The key is bound last for the trailing "WHERE pk=?" of an UPDATE.
			values.add(val);
		}
		
		if (insert) {
			SQLiteStatement statement = db.compileStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				Object o = values.get(i);
				// Binds each value at position i+1 by its runtime type; null and unlisted types
				// are bound as SQL NULL.
				if (o instanceof String) {
					statement.bindString(i+1, (String)o);
				} else if (o instanceof Integer) {
					statement.bindLong(i+1, (Integer)o); 
				} else if (o instanceof Enum<?>) {
					statement.bindLong(i+1, ((Enum)o).ordinal());
				} else if (o instanceof Long) {
					statement.bindLong(i+1, (Long)o);
				} else if (o instanceof Date) {
					statement.bindLong(i+1, ((Date)o).getTime());
				} else if (o instanceof Boolean) {
					statement.bindLong(i+1, (Boolean)o ? 1 : 0);
				} else if (o instanceof byte[]) {
					statement.bindBlob(i+1, (byte[])o);
				} else {
					statement.bindNull(i+1);
				}
			}
			
			long newId = statement.executeInsert();
			// The rowid assigned by SQLite is stored back into the entity, narrowed to int.
			entity.setPk((int)newId);
			statement.close();
		} else {
			// Updates pass the values as bind arguments in the same order as the SET list,
			// followed by the key.
			db.execSQL(sql, values.toArray());
		}

	}
	

	/**
	 * Builds the SQL text for one entity class and mode from its field names; saveRow supplies the
	 * values separately.
	 */
	private class StatementBuilder {
		private Entity entity;
		private boolean insert;
		private boolean pk;
		private String sql;

		public StatementBuilder(Entity entity, boolean insert, boolean pk) {
			this.entity = entity;
			this.insert = insert;
			this.pk = pk;
		}

		public String getSql() {
			return sql;
		}

		/**
		 * For a class T with fields a and b this builds "INSERT INTO T(pk, a, b) VALUES
		 * (NULL,?,?)", or "UPDATE T SET a=? , b=?  WHERE pk=?" for an update.
		 */
		public StatementBuilder build() {
			StringBuilder fields = new StringBuilder();
			fields.append(insert ? "INSERT INTO " : "UPDATE ");
			fields.append(getTableName(entity.getClass()));
			if (insert) {
				fields.append("(pk");
			} else {
				fields.append(" SET ");
			}
			Class clazz = entity.getClass();
			Set<String> values = new HashSet<String>();
			int index = 0;
			while (clazz != null) {
				Field[] fieldArray = (Field[]) fieldCache.get(clazz);
				if (fieldArray == null) {
					fieldArray = clazz.getDeclaredFields();
					fieldCache.put(clazz, fieldArray);
				}
				int fieldCount = fieldArray.length;
				for (int i = 0; i < fieldCount; i++) {
					Field field = fieldArray[i];
					try {
						field.setAccessible(true);
						String name = field.getName();
						Object value = field.get(entity);
						
						if ("pk".equals(name)) {
							continue;
						}
						if (name.startsWith("_")) {
							continue;
						}		
						if (values.contains(name)) {
							continue;
						}
						if (name.equals("CREATOR")) {
							continue;
						}
						if (name.startsWith("shadow$")) {
							continue;
						}
						if (name.startsWith("$change")) {
							continue;
						}
						if (name.equals("serialVersionUID")) {
							continue;
						}
						// Inserts always prefix a comma because "(pk" is already in the column
						// list; updates skip the comma only before the first column.
						if ((index > 0) || insert) {
							fields.append(", ");
						} 
						index++;
						fields.append(name);
						values.add(name);
						if (!insert) {
							fields.append("=? ");
						}
					} catch (final IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				clazz = clazz.getSuperclass();
			}
			if (insert) {
				fields.append(") VALUES (");

				// NULL for the integer primary key lets SQLite assign the rowid; "?" takes the
				// explicit key bound first by saveRow.
				fields.append(pk ? "?" : "NULL");
				// One placeholder for each column name collected above.
				for (String name : values) {
					fields.append(",?");
				}
				fields.append(")");
			} else {
				fields.append(" WHERE pk=?");
			}
			sql = fields.toString();
			return this;
		}
	}

	/**
	 * Runs a statement that returns no rows, opening the database first if needed; with null
	 * params nothing is bound.
	 */
	public synchronized void execute(String sql, List params) {
		if (database == null) {
			database = openHelper.getWritableDatabase();
		}
		if (params == null) {
			database.execSQL(sql);
		} else {
			database.execSQL(sql, params.toArray());
		}
	}

	public boolean isSavedToSdCard() {
		// Reads the private "saveToSD" preference, false when it has never been set.
		SharedPreferences sharedPref = context.getSharedPreferences("com.prilelia.synccal.GenericDAO.SD", Context.MODE_PRIVATE);
		return sharedPref.getBoolean("saveToSD", false);
	}

	
	/**
	 * The where text is inserted verbatim after "WHERE", and params fill its "?" placeholders as
	 * strings.
	 */
	public List query(Class clazz, String where, String ... params) {
		return queryEntities(clazz, "SELECT * FROM " + getTableName(clazz) + " WHERE " + where, Arrays.asList(params), null);
	}

	/**
	 * Passes null args, so the where clause must not contain placeholders.
	 */
	public void deleteWhere(String where, Class clazz) {
		deleteWhereWithArgs(where, clazz, null);
	}

	public void deleteWhereWithArgs(String where, Class clazz, List args) {
		execute("DELETE FROM " + getTableName(clazz) + " WHERE " + where, args);
	}
	
	public void deleteWhereWithVarargs(String where, Class clazz, String ... args) {
		execute("DELETE FROM " + getTableName(clazz) + " WHERE " + where, Arrays.asList(args));
	}

	/**
	 * Passes the current connection; if it is null, saveRow opens a writable database just for
	 * this call.
	 */
	public synchronized void save(Entity obj) {
		saveRow(obj, database, false);
	}


}
