/*
 * cdb.h - STAND-IN for the configuration database library libcdb.
 *
 * The real database is an outside host that cannot be had here. This is a plain
 * replacement written from the calls that config.CDBFile makes through libncdb; it
 * keeps its data in memory and reads and writes its own plain text format (see
 * cdb.c and the README).
 */
#ifndef CDB_H
#define CDB_H

/* element kinds, as CDBFile.Elem */
enum { CDB_TYPE, CDB_GFLD, CDB_IFLD, CDB_INST, CDB_SYMB };

/* value tags, as CDBFile.Value */
enum { CDB_ERRVAL, CDB_INTVAL, CDB_FLTVAL, CDB_LABVAL, CDB_NILVAL,
       CDB_REFVAL, CDB_SEQVAL, CDB_STRVAL };

/* options, as CDBFile */
#define CDB_ENABLECHECKS 1
#define CDB_CHECKSRFATAL 2
#define CDB_ENABLEDIAGS  4

typedef struct {
    int tag;
    int ival;
    double fval;
    char *sval;         /* label, reference or string */
    int desc;
} CDB_Value;

typedef struct {
    const char *name;
    int kind;
    int desc;
} CDB_Elem;

/* Handles and descriptors are non-zero ints; 0 means none. Strings returned are
 * "ok" or a message, valid until the next call. Values given in are copied; the
 * strings of values given out belong to the database. */
int cdb_create(int options);
void cdb_delete(int cdb);
int cdb_status(const char *path);
const char *cdb_load(int cdb, const char *file);
const char *cdb_save(int cdb, const char *file);
const char *cdb_gen(int cdb, const char *cdbFile, const char *cfgFile);
int cdb_desc(int cdb, const char *mod, const char *inst);
/* Lists the elements of one kind in file order: CDB_SYMB and CDB_TYPE take no
 * module; CDB_INST, CDB_GFLD and CDB_IFLD those of module mod. Gives the count,
 * or -1 for an unknown module; *list is to be freed by the caller. */
int cdb_list(int cdb, int kind, const char *mod, CDB_Elem **list);
int cdb_get(int cdb, int elem, int field, CDB_Value *out);
const char *cdb_set(int cdb, int elem, int field, const CDB_Value *value);
const char *cdb_new(int cdb, const char *inst, const char *mod);
const char *cdb_rem(int cdb, const char *inst);
void cdb_prop(int cdb, const char *meth, int prefix, int thisDesc,
    CDB_Value *out);
int cdb_diag(int cdb, int level);

#endif
