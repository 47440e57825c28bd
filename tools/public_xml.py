#!/usr/bin/env python3
# Writes src/main/res/values/public.xml and values/ids.xml from R.java, so that
# aapt gives every resource that res/ defines the number that R.java holds.
# Run from the project's root after adding or removing a resource.
import os, re

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/zenvarex/etong/R.java'

r_ids = {}
kind = None
for line in open(R_JAVA, encoding='utf-8'):
	m = re.search(r'static final class (\w+)', line)
	if m:
		kind = m.group(1)
		continue
	m = re.search(r'static final int (\w+) = (\d+);', line)
	if m and kind != 'styleable':
		r_ids[(kind, m.group(1))] = int(m.group(2))

# ids: every R.id is declared, so none depends on a layout's @+id/
ids_xml = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
ids_xml += ['\t<item type="id" name="%s"/>' % n for (k, n) in sorted(r_ids) if k == 'id']
ids_xml.append('</resources>')
open(os.path.join(RES, 'values', 'ids.xml'), 'w', encoding='utf-8').write('\n'.join(ids_xml) + '\n')

defined = {}
value_tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'string-array': 'array',
	'integer-array': 'array', 'array': 'array', 'style': 'style', 'attr': 'attr', 'integer': 'integer',
	'bool': 'bool', 'drawable': 'drawable'}
for d in sorted(os.listdir(RES)):
	path = os.path.join(RES, d)
	base = d.split('-')[0]
	for f in sorted(os.listdir(path)):
		if base == 'values':
			if f == 'public.xml':
				continue
			text = open(os.path.join(path, f), encoding='utf-8').read()
			for tag, name in re.findall(r'<([\w-]+)\s+name="([^"]+)"', text):
				if tag in value_tags:
					defined[(value_tags[tag], name.replace('.', '_'))] = name
			for t, name in re.findall(r'<item\s+type="(\w+)"\s+name="([^"]+)"', text):
				defined[(t, name)] = name
		else:
			defined[(base, f.split('.')[0])] = f.split('.')[0]

out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
missing = []
for (k, n) in sorted(r_ids, key=lambda x: r_ids[x]):
	if (k, n) in defined:
		out.append('\t<public type="%s" name="%s" id="0x%08x"/>' % (k, defined[(k, n)], r_ids[(k, n)]))
	else:
		missing.append('%s/%s' % (k, n))
out.append('</resources>')
open(os.path.join(RES, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(out) + '\n')
extra = sorted('%s/%s' % x for x in defined if x not in r_ids)
if extra:
	print('defined in res/ but not in R.java:', ' '.join(extra))
print('%d of %d resources of R.java defined' % (len(r_ids) - len(missing), len(r_ids)))
