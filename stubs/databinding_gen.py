# Stand-in for the data binding compiler: writes the binding classes of the layouts whose root carries
# a data binding tag ("layout[-qualifier]/<name>_0"), and the androidx mapper that lists the app's.
# Usage: python3 databinding_gen.py RES_DIR R_PACKAGE BINDING_PACKAGE OUT_DIR
# A binding class already in OUT_DIR (one kept in the sources) is left as it is.
import os
import re
import sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
VIEW_PACKAGES = {'View': 'android.view', 'ViewGroup': 'android.view', 'ViewStub': 'android.view',
                 'SurfaceView': 'android.view', 'TextureView': 'android.view', 'WebView': 'android.webkit'}


def camel(name, upper):
    words = [w for w in re.split(r'[_\-]', name) if w]
    text = ''.join(w[0].upper() + w[1:] for w in words)
    return text if upper else text[0].lower() + text[1:]


def view_class(tag):
    return tag if '.' in tag else VIEW_PACKAGES.get(tag, 'android.widget') + '.' + tag


def write(path, text):
    if not os.path.exists(path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, 'w') as out:
            out.write(text)


def main(res, r_package, package, out):
    layouts = {}  # name -> {variant suffix: [(id, field, class), ...] with the root first}
    for folder in sorted(os.listdir(res)):
        if folder != 'layout' and not folder.startswith('layout-'):
            continue
        for file in sorted(os.listdir(os.path.join(res, folder))):
            root = ET.parse(os.path.join(res, folder, file)).getroot()
            match = re.fullmatch(r'(layout[^/]*)/(\w+)_0', root.get(ANDROID + 'tag', ''))
            if not match or match.group(2) != file[:-4]:
                continue
            views = [(v.get(ANDROID + 'id', '').split('/')[-1], view_class(v.tag)) for v in root.iter()]
            suffix = camel(folder[len('layout'):], True)
            layouts.setdefault(match.group(2), {})[suffix] = [(i, camel(i, False) if i else None, c) for i, c in views]
    pkg_dir = os.path.join(out, *package.split('.'), 'databinding')
    for name, variants in layouts.items():
        base = camel(name, True) + 'Binding'
        fields = {}
        for views in variants.values():
            for _, field, cls in views:
                if field:
                    fields[field] = cls if fields.get(field, cls) == cls else 'android.view.View'
        order = sorted(fields)
        write(os.path.join(pkg_dir, base + '.java'), BASE.format(
            package=package, r=r_package, name=name, base=base,
            fields=''.join('  public final %s %s;\n' % (fields[f], f) for f in order),
            params=''.join(', %s %s' % (fields[f], f) for f in order),
            assign=''.join('    this.%s = %s;\n' % (f, f) for f in order)))
        for suffix, views in variants.items():
            slots = {views[0][1]: 0} if views[0][1] else {}
            ids, count = '', 1
            for view_id, field, _ in views[1:]:
                if field and field not in slots:
                    slots[field] = count
                    count += 1
                    ids += '    sViewsWithIds.put(%s.R.id.%s, %d);\n' % (r_package, view_id, slots[field])
            impl = base + suffix + 'Impl'
            args = ''.join(', (%s) %s' % (fields[f], 'bindings[%d]' % slots[f] if f in slots else 'null')
                           for f in order)
            write(os.path.join(pkg_dir, impl + '.java'), IMPL.format(
                package=package, base=base, impl=impl, ids=ids, args=args, count=count))
    write(os.path.join(out, 'androidx', 'databinding', 'DataBinderMapperImpl.java'), MAPPER.format(package=package))


BASE = '''package {package}.databinding;

public abstract class {base} extends androidx.databinding.ViewDataBinding {{
{fields}
  protected {base}(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, int localFieldCount{params}) {{
    super(bindingComponent, root, localFieldCount);
{assign}  }}

  public static {base} inflate(android.view.LayoutInflater inflater, android.view.ViewGroup root, boolean attachToRoot) {{
    return androidx.databinding.DataBindingUtil.inflate(inflater, {r}.R.layout.{name}, root, attachToRoot);
  }}
}}
'''

IMPL = '''package {package}.databinding;

public class {impl} extends {base} {{
  private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
  static {{
{ids}  }}
  private long mDirtyFlags = -1L;

  public {impl}(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root) {{
    this(bindingComponent, root, mapBindings(bindingComponent, root, {count}, null, sViewsWithIds));
  }}

  private {impl}(androidx.databinding.DataBindingComponent bindingComponent, android.view.View root, Object[] bindings) {{
    super(bindingComponent, root, 0{args});
    setRootTag(root);
    invalidateAll();
  }}

  @Override
  public void invalidateAll() {{
    synchronized (this) {{
      mDirtyFlags = 1L;
    }}
    requestRebind();
  }}

  @Override
  public boolean hasPendingBindings() {{
    synchronized (this) {{
      return mDirtyFlags != 0;
    }}
  }}

  @Override
  public boolean setVariable(int variableId, Object variable) {{
    return true;
  }}

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {{
    return false;
  }}

  @Override
  protected void executeBindings() {{
    synchronized (this) {{
      mDirtyFlags = 0;
    }}
  }}
}}
'''

MAPPER = '''package androidx.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {{
  DataBinderMapperImpl() {{
    addMapper(new {package}.DataBinderMapperImpl());
  }}
}}
'''

if __name__ == '__main__':
    main(*sys.argv[1:5])
