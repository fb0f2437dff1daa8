/*
 * cdb.c - STAND-IN for the configuration database library libcdb (see cdb.h).
 *
 * One database a handle, kept in memory and read from and written to a plain
 * text file, one entry a line, '#' starting a comment line:
 *   extern NAME          an extern symbol
 *   module NAME          a module; the entries below belong to it
 *   global FIELD VALUE   a global field of the module with its value
 *   field FIELD VALUE    an instance field of the module with its default
 *   attr NAME VALUE      an attribute of the field declared just before, or of
 *                        the module when none is
 *   instance NAME        an instance of the module, its fields at their defaults
 *   set FIELD VALUE      a field's value in the instance declared just before
 * VALUE is written as CDBFile.Value.toString() writes it: integer (0x hex is
 * read too), float, "string", @label, &reference or (nil).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include "cdb.h"

typedef struct {
    char *name;
    CDB_Value val;
} Attr;

typedef struct {
    int kind;
    char *name;
    int mod;            /* the module of a field or an instance */
    int dead;           /* a removed instance */
    int type;           /* the tag a field is declared with */
    CDB_Value val;      /* a global's value, an instance field's default */
    Attr *attrs;        /* attributes; of an instance, its field values */
    int nattrs;
} Elem;

typedef struct {
    int options;
    int diag;
    Elem *el;           /* descriptor d is el[d - 1] */
    int nel;
} DB;

static DB **dbs;        /* handle h is dbs[h - 1] */
static int ndbs;
static char msg[1024];
static const char *tags[] = {"error", "integer", "float", "label", "nil",
    "reference", "sequence", "string"};

static DB *db(int cdb)
{
    return cdb > 0 && cdb <= ndbs ? dbs[cdb - 1] : NULL;
}

static Elem *el(DB *d, int desc)
{
    return desc > 0 && desc <= d->nel && !d->el[desc - 1].dead ?
        &d->el[desc - 1] : NULL;
}

/* the live element of that kind and name, of module mod (0: any), else 0 */
static int find(DB *d, int kind, int mod, const char *name)
{
    int i;
    for (i = 0; i < d->nel; i++) {
        Elem *e = &d->el[i];
        if (!e->dead && e->kind == kind && (mod == 0 || e->mod == mod) &&
                strcmp(e->name, name) == 0)
            return i + 1;
    }
    return 0;
}

static int add(DB *d, int kind, const char *name, int mod)
{
    Elem *e;
    d->el = realloc(d->el, (d->nel + 1) * sizeof(Elem));
    e = memset(&d->el[d->nel], 0, sizeof(Elem));
    e->kind = kind;
    e->name = strdup(name);
    e->mod = mod;
    return ++d->nel;
}

static void copyValue(CDB_Value *to, const CDB_Value *from)
{
    *to = *from;
    to->sval = from->sval != NULL ? strdup(from->sval) : NULL;
}

static Attr *attr(Elem *e, const char *name)
{
    int i;
    for (i = 0; i < e->nattrs; i++)
        if (strcmp(e->attrs[i].name, name) == 0)
            return &e->attrs[i];
    return NULL;
}

static void setAttr(Elem *e, const char *name, const CDB_Value *v)
{
    Attr *a = attr(e, name);
    if (a == NULL) {
        e->attrs = realloc(e->attrs, (e->nattrs + 1) * sizeof(Attr));
        a = &e->attrs[e->nattrs++];
        a->name = strdup(name);
    }
    else
        free(a->val.sval);
    copyValue(&a->val, v);
}

/* field fld of element elem: a global of module elem, or an instance field of
 * instance elem's module; else NULL */
static Elem *field(DB *d, int elem, int fld)
{
    Elem *e = el(d, elem), *f = el(d, fld);
    if (e == NULL || f == NULL)
        return NULL;
    if ((e->kind == CDB_TYPE && f->kind == CDB_GFLD && f->mod == elem) ||
            (e->kind == CDB_INST && f->kind == CDB_IFLD && f->mod == e->mod))
        return f;
    return NULL;
}

/* the value of field f in e, a module or an instance */
static const CDB_Value *valueOf(Elem *e, Elem *f)
{
    Attr *a = e->kind == CDB_INST ? attr(e, f->name) : NULL;
    return a != NULL ? &a->val : &f->val;
}

static void putValue(FILE *fp, const CDB_Value *v)
{
    char buf[32];
    int p;
    switch (v->tag) {
    case CDB_INTVAL: fprintf(fp, "%d", v->ival); break;
    case CDB_FLTVAL:
        /* the shortest form that reads back the same, never read as an int */
        for (p = 1; p <= 17; p++) {
            snprintf(buf, sizeof buf, "%.*g", p, v->fval);
            if (strtod(buf, NULL) == v->fval)
                break;
        }
        fprintf(fp, strpbrk(buf, ".ein") != NULL ? "%s" : "%s.0", buf);
        break;
    case CDB_LABVAL: fprintf(fp, "@%s", v->sval); break;
    case CDB_NILVAL: fputs("(nil)", fp); break;
    case CDB_REFVAL: fprintf(fp, "&%s", v->sval); break;
    case CDB_STRVAL: fprintf(fp, "\"%s\"", v->sval); break;
    default: fputs("(?\?\?)", fp);
    }
}

/* reads VALUE s into v; 0 when s has none of its forms */
static int readValue(const char *s, CDB_Value *v)
{
    size_t n = strlen(s);
    char *end = NULL;
    memset(v, 0, sizeof *v);
    if (n >= 2 && s[0] == '"' && s[n - 1] == '"') {
        v->tag = CDB_STRVAL;
        v->sval = strndup(s + 1, n - 2);
    }
    else if (n >= 2 && (s[0] == '@' || s[0] == '&')) {
        v->tag = s[0] == '@' ? CDB_LABVAL : CDB_REFVAL;
        v->sval = strdup(s + 1);
    }
    else if (strcmp(s, "(nil)") == 0)
        v->tag = CDB_NILVAL;
    else if (n > 0 && (v->ival = strncasecmp(s, "0x", 2) == 0 ?
            (int) strtoul(s, &end, 16) : (int) strtol(s, &end, 10),
            *end == '\0'))
        v->tag = CDB_INTVAL;
    else if (n > 0 && (v->fval = strtod(s, &end), *end == '\0'))
        v->tag = CDB_FLTVAL;
    else
        return 0;
    return 1;
}

static int diagOn(DB *d)
{
    return d->diag > 0 && (d->options & CDB_ENABLEDIAGS);
}

int cdb_create(int options)
{
    int i;
    for (i = 0; i < ndbs && dbs[i] != NULL; i++)
        ;
    if (i == ndbs)
        dbs = realloc(dbs, ++ndbs * sizeof(DB *));
    dbs[i] = calloc(1, sizeof(DB));
    dbs[i]->options = options;
    return i + 1;
}

void cdb_delete(int cdb)
{
    DB *d = db(cdb);
    int i, j;
    if (d == NULL)
        return;
    for (i = 0; i < d->nel; i++) {
        Elem *e = &d->el[i];
        for (j = 0; j < e->nattrs; j++) {
            free(e->attrs[j].name);
            free(e->attrs[j].val.sval);
        }
        free(e->attrs);
        free(e->name);
        free(e->val.sval);
    }
    free(d->el);
    free(d);
    dbs[cdb - 1] = NULL;
}

int cdb_status(const char *path)
{
    return access(path, R_OK) == 0;
}

const char *cdb_load(int cdb, const char *file)
{
    DB *d = db(cdb);
    FILE *fp = fopen(file, "r");
    char *line = NULL, *word, *name, *rest;
    const char *err = NULL;
    size_t cap = 0;
    int lineno = 0, mod = 0, inst = 0, fld = 0;
    CDB_Value v;

    if (fp == NULL) {
        snprintf(msg, sizeof msg, "can't open %s", file);
        return msg;
    }
    while (err == NULL && getline(&line, &cap, fp) != -1) {
        lineno++;
        if ((word = strtok(line, " \t\r\n")) == NULL || word[0] == '#')
            continue;
        name = strtok(NULL, " \t\r\n");
        if ((rest = strtok(NULL, "\r\n")) != NULL) {
            rest += strspn(rest, " \t");
            while (*rest != '\0' && strchr(" \t", rest[strlen(rest) - 1]))
                rest[strlen(rest) - 1] = '\0';
        }
        if (name == NULL)
            err = "no name";
        else if (strcmp(word, "extern") == 0) {
            if (find(d, CDB_SYMB, 0, name))
                err = "extern defined twice";
            else
                add(d, CDB_SYMB, name, 0);
        }
        else if (strcmp(word, "module") == 0) {
            if (find(d, CDB_TYPE, 0, name))
                err = "module defined twice";
            else {
                mod = add(d, CDB_TYPE, name, 0);
                inst = fld = 0;
            }
        }
        else if (strcmp(word, "instance") == 0) {
            if (mod == 0)
                err = "instance outside a module";
            else if (find(d, CDB_INST, 0, name))
                err = "instance defined twice";
            else
                inst = add(d, CDB_INST, name, mod);
        }
        else if (strcmp(word, "global") && strcmp(word, "field") &&
                strcmp(word, "attr") && strcmp(word, "set"))
            err = "unknown entry";
        else if (rest == NULL || !readValue(rest, &v))
            err = "bad value";
        else {
            if (mod == 0)
                err = "entry outside a module";
            else if (strcmp(word, "attr") == 0)
                setAttr(&d->el[(fld ? fld : mod) - 1], name, &v);
            else if (strcmp(word, "set") == 0) {
                if (inst == 0)
                    err = "set outside an instance";
                else if (!find(d, CDB_IFLD, mod, name))
                    err = "no such field";
                else
                    setAttr(&d->el[inst - 1], name, &v);
            }
            else if (find(d, CDB_GFLD, mod, name) ||
                    find(d, CDB_IFLD, mod, name))
                err = "field defined twice";
            else {
                fld = add(d, word[0] == 'g' ? CDB_GFLD : CDB_IFLD, name, mod);
                copyValue(&d->el[fld - 1].val, &v);
                d->el[fld - 1].type = v.tag;
            }
            free(v.sval);
        }
    }
    free(line);
    fclose(fp);
    if (err == NULL)
        return "ok";
    snprintf(msg, sizeof msg, "%s, line %d: %s", file, lineno, err);
    return msg;
}

static void putAttrs(FILE *fp, const char *word, Elem *e)
{
    int i;
    for (i = 0; i < e->nattrs; i++) {
        fprintf(fp, "%s %s ", word, e->attrs[i].name);
        putValue(fp, &e->attrs[i].val);
        fputc('\n', fp);
    }
}

const char *cdb_save(int cdb, const char *file)
{
    DB *d = db(cdb);
    FILE *fp = fopen(file, "w");
    int i, j;

    if (fp == NULL) {
        snprintf(msg, sizeof msg, "can't write %s", file);
        return msg;
    }
    for (i = 0; i < d->nel; i++)
        if (d->el[i].kind == CDB_SYMB)
            fprintf(fp, "extern %s\n", d->el[i].name);
    for (i = 0; i < d->nel; i++) {
        if (d->el[i].kind != CDB_TYPE)
            continue;
        fprintf(fp, "module %s\n", d->el[i].name);
        putAttrs(fp, "attr", &d->el[i]);
        for (j = 0; j < d->nel; j++) {
            Elem *f = &d->el[j];
            if (f->mod == i + 1 && (f->kind == CDB_GFLD || f->kind == CDB_IFLD)) {
                fprintf(fp, "%s %s ", f->kind == CDB_GFLD ? "global" : "field",
                    f->name);
                putValue(fp, &f->val);
                fputc('\n', fp);
                putAttrs(fp, "attr", f);
            }
        }
        for (j = 0; j < d->nel; j++)
            if (d->el[j].mod == i + 1 && d->el[j].kind == CDB_INST &&
                    !d->el[j].dead) {
                fprintf(fp, "instance %s\n", d->el[j].name);
                putAttrs(fp, "set", &d->el[j]);
            }
    }
    fclose(fp);
    return "ok";
}

const char *cdb_gen(int cdb, const char *cdbFile, const char *cfgFile)
{
    DB *d = db(cdb);
    const char *status = cdb_save(cdb, cdbFile);
    FILE *fp;
    int i, j, k;

    if (strcmp(status, "ok") != 0)
        return status;
    if ((fp = fopen(cfgFile, "w")) == NULL) {
        snprintf(msg, sizeof msg, "can't write %s", cfgFile);
        return msg;
    }
    for (i = 0; i < d->nel; i++) {
        Elem *m = &d->el[i];
        if (m->kind != CDB_TYPE)
            continue;
        for (j = 0; j < d->nel; j++)
            if (d->el[j].mod == i + 1 && d->el[j].kind == CDB_GFLD) {
                fprintf(fp, "%s.%s = ", m->name, d->el[j].name);
                putValue(fp, &d->el[j].val);
                fputc('\n', fp);
            }
        for (j = 0; j < d->nel; j++) {
            Elem *n = &d->el[j];
            if (n->mod != i + 1 || n->kind != CDB_INST || n->dead)
                continue;
            for (k = 0; k < d->nel; k++)
                if (d->el[k].mod == i + 1 && d->el[k].kind == CDB_IFLD) {
                    fprintf(fp, "%s.%s.%s = ", m->name, n->name, d->el[k].name);
                    putValue(fp, valueOf(n, &d->el[k]));
                    fputc('\n', fp);
                }
        }
    }
    fclose(fp);
    return "ok";
}

int cdb_desc(int cdb, const char *mod, const char *inst)
{
    DB *d = db(cdb);
    int m = find(d, CDB_TYPE, 0, mod);
    return m == 0 || inst == NULL ? m : find(d, CDB_INST, m, inst);
}

int cdb_list(int cdb, int kind, const char *mod, CDB_Elem **list)
{
    DB *d = db(cdb);
    int i, n = 0, m = 0;

    *list = NULL;
    if (mod != NULL && (m = find(d, CDB_TYPE, 0, mod)) == 0)
        return -1;
    *list = malloc((d->nel + 1) * sizeof(CDB_Elem));
    for (i = 0; i < d->nel; i++) {
        Elem *e = &d->el[i];
        if (e->kind == kind && !e->dead && (m == 0 || e->mod == m)) {
            (*list)[n].name = e->name;
            (*list)[n].kind = kind;
            (*list)[n++].desc = i + 1;
        }
    }
    return n;
}

int cdb_get(int cdb, int elem, int fld, CDB_Value *out)
{
    DB *d = db(cdb);
    Elem *f = field(d, elem, fld);
    if (f == NULL)
        return 0;
    *out = *valueOf(el(d, elem), f);
    return 1;
}

const char *cdb_set(int cdb, int elem, int fld, const CDB_Value *value)
{
    DB *d = db(cdb);
    Elem *f = field(d, elem, fld), *e = el(d, elem);
    const char *status = "ok";

    if (f == NULL)
        return "no such field";
    if ((d->options & CDB_ENABLECHECKS) && value->tag != CDB_NILVAL &&
            f->type != CDB_NILVAL && value->tag != f->type) {
        snprintf(msg, sizeof msg, "%s%s.%s takes a value of kind %s, not %s",
            (d->options & CDB_CHECKSRFATAL) ? "" : "Warning: ",
            e->name, f->name, tags[f->type], tags[value->tag]);
        if (d->options & CDB_CHECKSRFATAL)
            return msg;
        status = msg;
    }
    if (f->kind == CDB_GFLD) {
        free(f->val.sval);
        copyValue(&f->val, value);
    }
    else
        setAttr(e, f->name, value);
    if (diagOn(d)) {
        fprintf(stderr, "cdb: set %s.%s = ", e->name, f->name);
        putValue(stderr, value);
        fputc('\n', stderr);
    }
    return status;
}

const char *cdb_new(int cdb, const char *inst, const char *mod)
{
    DB *d = db(cdb);
    int m = find(d, CDB_TYPE, 0, mod);

    if (m == 0)
        snprintf(msg, sizeof msg, "no module %s", mod);
    else if (find(d, CDB_INST, 0, inst))
        snprintf(msg, sizeof msg, "instance %s already exists", inst);
    else {
        add(d, CDB_INST, inst, m);
        if (diagOn(d))
            fprintf(stderr, "cdb: new %s.%s\n", mod, inst);
        return "ok";
    }
    return msg;
}

const char *cdb_rem(int cdb, const char *inst)
{
    DB *d = db(cdb);
    int i = find(d, CDB_INST, 0, inst);

    if (i == 0) {
        snprintf(msg, sizeof msg, "no instance %s", inst);
        return msg;
    }
    d->el[i - 1].dead = 1;
    if (diagOn(d))
        fprintf(stderr, "cdb: rem %s\n", inst);
    return "ok";
}

void cdb_prop(int cdb, const char *meth, int prefix, int thisDesc,
    CDB_Value *out)
{
    DB *d = db(cdb);
    Elem *e = el(d, prefix);
    Attr *a;

    /* an instance's attributes are its module's */
    if (e != NULL && e->kind == CDB_INST)
        e = prefix == thisDesc ? el(d, e->mod) : NULL;
    if (e != NULL && (a = attr(e, meth)) != NULL)
        *out = a->val;
    else {
        memset(out, 0, sizeof *out);
        out->tag = CDB_ERRVAL;
    }
}

int cdb_diag(int cdb, int level)
{
    DB *d = db(cdb);
    int old = d->diag;
    d->diag = level;
    return old;
}
